package ai.zallavel.desktop.onboarding

import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.AccountModel
import ai.zallavel.desktop.integrations.ArrUiDeps
import ai.zallavel.desktop.integrations.MediaServices

/**
 * Dependencies for the first-run wizards.
 */
class OnboardingDeps(
    val arr: ArrUiDeps,
    val media: MediaServices,
    val store: SettingsStore,
    val account: AccountModel? = null,
    /** True when the current user owns the household. */
    val isHouseholdOwner: () -> Boolean,
)
