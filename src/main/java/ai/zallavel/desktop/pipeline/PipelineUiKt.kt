@file:JvmName("PipelineUiKt")

package ai.zallavel.desktop.pipeline

import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.lists.ListsSeams

/** Watchlist items, backed by [PipelineGraph.watchlistSettings]. */
var SettingsStore.watchlistItems: List<WatchlistItem>
    get() = PipelineGraph.watchlistSettings.watchlistItems
    set(value) { PipelineGraph.watchlistSettings.watchlistItems = value }

/** Sonarr connection, backed by [PipelineGraph.watchlistSettings]. */
val SettingsStore.sonarrConnection: SonarrConnection?
    get() = PipelineGraph.watchlistSettings.sonarrConnection

/** Bridge to [ListsSeams.openNewList]. */
var SettingsStore.listsOpenNewList: Boolean
    get() = ListsSeams.openNewList
    set(value) { ListsSeams.openNewList = value }
