package ai.zallavel.desktop.hub

import ai.zallavel.core.subtitles.SubtitleWatchlistSeries

/** Supplies the subtitle watchlist series from [HubPipelineAdapters]. */
internal class HubSubtitleSeries(private val adapters: HubPipelineAdapters) :
    () -> List<SubtitleWatchlistSeries> {
    /**
     * Asks the adapters on every invocation rather than caching the list.
     */
    override fun invoke(): List<SubtitleWatchlistSeries> = adapters.subtitleSeries()
}
