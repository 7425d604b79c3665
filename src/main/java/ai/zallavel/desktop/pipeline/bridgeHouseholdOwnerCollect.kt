package ai.zallavel.desktop.pipeline

import ai.zallavel.desktop.shell.LibrarySyncProtection

/**
 * householdOwner changes only when this emits; nothing is read up front.
 */
suspend fun bridgeHouseholdOwnerCollect(sync: LibrarySyncProtection) =
    PipelineUi.household.changes.collect(BridgeHouseholdOwnerCollector(sync))
