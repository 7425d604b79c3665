package ai.zallavel.desktop

import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.settings.SettingsSeams

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Combines the settings, reloaded on every [SettingsStore.revision] bump, with a tag of the
 * account state through [SettingsSeams], and hands each distinct result to [SettingsStateSink].
 */
suspend fun combineSettingsState(
    settingsStore: SettingsStore,
    account: AccountModel,
    seams: SettingsSeams,
) {
    // Each revision bump triggers a fresh load; the revision value itself is ignored.
    val settingsRevision = settingsStore.revision.map { settingsStore.load() }
    // Folds the account state down to a plain string tag.
    val accountTag = object : Flow<String> {
        // Cold flow: every collector starts its own collection of account.state.
        override suspend fun collect(collector: FlowCollector<String>) {
            account.state.collect { accountState ->
                collector.emit(
                    when (accountState) {
                        // The when is an expression without else, so a new Account state fails
                        // compilation until it gets a tag.
                        Account.SignedOut -> "signed-out"
                        is Account.AwaitingCode -> "awaiting-code"
                        is Account.Authenticated -> "authenticated"
                    },
                )
            }
        }
    }
    // Nothing is emitted until both flows have emitted once; equal results are dropped before
    // reaching the sink.
    combine(settingsRevision, accountTag) { settings, tag -> seams.accountState(settings, tag) }
        .distinctUntilChanged()
        .collect(SettingsStateSink)
}
