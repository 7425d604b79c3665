package ai.zallavel.desktop.discover

import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.shell.SettingsPaneNavigator

/**
 * `DiscoverView`'s open-result action; forwards to [open].
 */
class OpenResultAction(private val navigator: SettingsPaneNavigator) : (TMDBSearchResult) -> Unit {
	/**
	 * Every result is opened through the navigator captured at construction.
	 */
	override fun invoke(result: TMDBSearchResult) = open(navigator, result)
}
