package ai.zallavel.desktop.discover

import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.shell.SettingsPaneNavigator

private class OpenResultFunction(
    private val navigator: SettingsPaneNavigator,
) : (TMDBSearchResult) -> Unit {
    /**
     * Binds one navigator, so the result handler can be passed wherever a (TMDBSearchResult) ->
     * Unit is expected.
     */
    override fun invoke(result: TMDBSearchResult) = open(navigator, result)
}
