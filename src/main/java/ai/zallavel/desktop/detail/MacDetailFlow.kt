package ai.zallavel.desktop.detail

import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.core.viewmodels.DetailSource
import ai.zallavel.core.viewmodels.DetailViewModel
import ai.zallavel.desktop.components.BackButtonStyle
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.OrgoBackButton
import ai.zallavel.desktop.components.OrgoGlassCloseButton
import ai.zallavel.desktop.components.glassBackdrop
import ai.zallavel.desktop.components.glassBackdropSource
import ai.zallavel.desktop.components.rememberGlassBackdrop
import ai.zallavel.desktop.detail.components.ActorDestination
import ai.zallavel.desktop.detail.components.ActorFilmographyView
import ai.zallavel.desktop.detail.components.CollectionPartStatusBadge
import ai.zallavel.desktop.pipeline.PipelineUi
import ai.zallavel.desktop.shell.SettingsPage
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.LocalMacPalette
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalettes
import ai.zallavel.desktop.theme.MacTokens

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.cancellation.CancellationException

private val DC = DetailTokens.Colors
private val DT = DetailTokens.Type

/**
 * Navigator of the enclosing flow page, provided by [detailFlowPage];
 * `null` simply disables drill-in.
 */
internal val LocalMacDetailNavigator = compositionLocalOf<MacDetailNavigator?> { null }

/**
 * Whether the enclosing page was pushed onto the pane. Pushed pages show
 * the back button instead of the close control.
 */
internal val LocalMacDetailIsPushed = compositionLocalOf { false }

/**
 * The enclosing flow page's store; `null` outside a flow page.
 */
internal val LocalDetailPageStore = compositionLocalOf<DetailPageStore?> { null }

/** The enclosing page's store, or a locally remembered one disposed with the composition. */
@Composable
internal fun rememberDetailPageStore(): DetailPageStore =
    LocalDetailPageStore.current ?: remember { DetailPageStore() }.also { store ->
        DisposableEffect(store) { onDispose { store.close() } }
    }

// ── Flow pages ───────────────────────────────────────────────────────────

/**
 * Pane pages hosting the shared detail views; each runs through
 * [detailFlowPage], which provides the navigator and page store.
 */
internal fun watchlistDetailPage(item: WatchlistItem, navigator: SettingsPaneNavigator): SettingsPage =
    detailFlowPage(item.title, navigator, isPushed = true) { WatchlistDetailView(item) }

internal fun discoverDetailPage(result: TMDBSearchResult, navigator: SettingsPaneNavigator): SettingsPage =
    detailFlowPage(result.title, navigator, isPushed = true) { DiscoverDetailView(result) }

internal fun pushSeasonPage(route: MacSeasonRoute, navigator: SettingsPaneNavigator) {
    // Seasons go through the route dispatcher so the title falls back to the series title when the
    // season has no name.
    navigator.push(macDetailDestination(MacDetailRoute.Season(route), navigator))
}

/**
 * Collection parts have no MacDetailRoute, so this page is built directly instead of through
 * macDetailDestination.
 */
internal fun pushCollectionPartPage(result: TMDBSearchResult, navigator: SettingsPaneNavigator) {
    navigator.push(detailFlowPage(result.title, navigator, isPushed = true) { MacCollectionPartDetailView(result) })
}

/** Pushes the shared actor-filmography page. */
internal fun pushActorPage(actor: ActorDestination, navigator: SettingsPaneNavigator) {
    navigator.push(macDetailDestination(MacDetailRoute.Actor(actor), navigator))
}

/** In-page route → the dispatcher page, onto the pane. */
internal fun pushDetailRoute(route: MacDetailRoute, navigator: SettingsPaneNavigator) {
    navigator.push(macDetailDestination(route, navigator))
}

/**
 * Maps a route to its destination page. The title route hosts the
 * discover-detail page; the request route hosts the watchlist-detail
 * page; seasons and actors get their own views. All go through
 * [detailFlowPage].
 */
internal fun macDetailDestination(route: MacDetailRoute, pane: SettingsPaneNavigator): SettingsPage =
    when (route) {
        is MacDetailRoute.Title -> detailFlowPage(route.result.title, pane, isPushed = true) {
            DiscoverDetailView(route.result)
        }
        is MacDetailRoute.Request -> detailFlowPage(route.item.title, pane, isPushed = true) {
            WatchlistDetailView(route.item)
        }
        is MacDetailRoute.Season -> detailFlowPage(
            route.season.seasonName ?: route.season.seriesTitle, pane, isPushed = true
        ) {
            MacSeasonDetailView(
                seriesId = route.season.seriesId,
                seriesTitle = route.season.seriesTitle,
                seasonNumber = route.season.seasonNumber,
                seasonName = route.season.seasonName,
                posterPath = route.season.posterPath,
                watchlistItemId = route.season.watchlistItemId,
                sonarrId = route.season.sonarrId
            )
        }
        is MacDetailRoute.Actor -> detailFlowPage(route.actor.name, pane, isPushed = true) {
            // This view has no chrome of its own, so the page wraps it here. Picks open
            // collection-part pages directly instead of title routes.
            MacDetailChrome {
                ActorFilmographyView(route.actor, PipelineUi.tmdbClient, onPick = { result ->
                    pushCollectionPartPage(result, pane)
                })
            }
        }
    }

private fun detailFlowPage(
    title: String,
    pane: SettingsPaneNavigator,
    isPushed: Boolean,
    content: @Composable () -> Unit
): SettingsPage {
    // Created when the page is built, not when it is composed, so one store outlives
    // recompositions of this page and is shared by everything composed inside it.
    val store = DetailPageStore()
    return SettingsPage(
        title = title,
        false,
        headerless = true,
        content = {
            // The pane depth this page was composed at; the store is told
            // about it when the page leaves the composition.
            val depth = remember { pane.depth }
            DisposableEffect(Unit) { PaneDepthDisposable(pane, depth, store) }
            CompositionLocalProvider(
                LocalMacPalette provides MacPalettes.purple,
                LocalMacDetailNavigator provides MacDetailNavigator.paneOf(pane),
                LocalMacDetailIsPushed provides isPushed,
                LocalDetailPageStore provides store
            ) { content() }
        }
    )
}

/**
 * The shared opaque detail-page background.
 */
@Composable
internal fun MacDetailPageBackground(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize().background(DC.background))
}

/**
 * Page chrome: Esc dismissal, a glass backdrop source behind the content,
 * and a back button (pushed pages) or a close button (base pages) on top.
 */
@Composable
internal fun MacDetailChrome(content: @Composable BoxScope.() -> Unit) {
    val nav = LocalMacDetailNavigator.current
    val pushed = LocalMacDetailIsPushed.current
    val focus = remember { FocusRequester() }
    // Pushed pages pop and base pages close. With no navigator, Esc and the button do nothing.
    val dismiss: () -> Unit = { if (pushed) nav?.pop?.invoke() else nav?.close?.invoke() }

    // requestFocus can throw if the requester isn't attached yet. The failure is ignored, and the
    // page simply doesn't hold key focus until something else focuses it.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    Box(
        Modifier
            .fillMaxSize()
            .focusRequester(focus)
            .focusable()
            .onPreviewKeyEvent { event ->
                // Esc dismisses; every other key passes through.
                if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) { dismiss(); true } else false
            }
    ) {
        // The content is the refraction source for the glass controls below.
        val backdrop = rememberGlassBackdrop()
        // Declared before the control row so the controls draw on top and sample this content
        // through the backdrop.
        Box(Modifier.fillMaxSize().glassBackdropSource(backdrop), content = content)
        // Circular glass backing shared by the back and close controls.
        val artworkBacking = Modifier
            .clip(CircleShape)
            .glassBackdrop(backdrop, CircleShape, MacTokens.Glass.blur)
            .background(Mac.colors.scrim)
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = MacTokens.Spacing.base)
                .padding(top = MacTokens.Window.titleTop),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            if (pushed) {
                OrgoBackButton(
                    style = BackButtonStyle.Circle,
                    onClick = dismiss,
                    modifier = artworkBacking
                )
                // The trailing spacer keeps the back button at the leading edge.
                Spacer(Modifier.weight(1f))
            } else {
                // The leading spacer pushes the close button to the trailing edge.
                Spacer(Modifier.weight(1f))
                Box(artworkBacking) {
                    val title = "Close"
                    OrgoGlassCloseButton(title, dismiss)
                }
            }
        }
    }
}

// ── Filled-title page ────────────────────────────────────────────────────

/**
 * The detail page over a [DetailViewModel]: loads it once per page store,
 * optionally records the title as recently viewed, and renders the shared
 * detail content with the given [statusBadge] and [actions].
 */
@Composable
internal fun MacDetailPage(
    viewModel: DetailViewModel,
    seriesId: Int,
    title: String,
    watchlistItemId: UUID?,
    sonarrId: Int?,
    tracksRecentlyViewed: Boolean,
    statusBadge: @Composable () -> Unit,
    actions: @Composable () -> Unit
) {
    // A null navigator leaves the season, part and cast picks inert.
    val nav = LocalMacDetailNavigator.current
    val store = rememberDetailPageStore()
    // The inline notice reported by the actions.
    val notice = remember { mutableStateOf<InlineNotice?>(null) }

    // Store-held flag, so the load runs once per page store.
    val started = store.getOrPut("started") { AtomicBoolean(false) }
    // The view is recorded only after the load has finished.
    LaunchedEffect(viewModel) {
        // The flag lives in the store rather than in composition state. Re-entering the
        // composition, or a new viewModel instance, never triggers a second load for the same page
        // store; a wait that was cancelled joins that same load again.
        val load = store.getOrPut("load") { viewModel.load() }
        if (!started.compareAndSet(false, true)) return@LaunchedEffect
        // Waits for the load so the provider's kind, poster and year are filled in before the view
        // is recorded.
        try {
            load.join()
        } catch (e: CancellationException) {
            started.set(false)
            throw e
        }
        if (tracksRecentlyViewed) PipelineUi.recentlyViewedService.trackView(
            tmdbId = seriesId,
            title = title,
            mediaType = if (viewModel.source.provider.detailMediaKind == TMDBMediaKind.MOVIE)
                MediaType.movie else MediaType.series,
            posterPath = viewModel.source.provider.detailPosterPath,
            year = viewModel.source.provider.detailYear?.toIntOrNull()
        )
    }

    MacDetailChrome {
        // Drawn outside the scrolling box, so the opaque background stays put while the content
        // scrolls over it.
        MacDetailPageBackground()
        // Scroll state lives in the page store.
        Box(Modifier.fillMaxSize().verticalScroll(store.scroll)) {
            SharedDetailContent(
                viewModel = viewModel,
                statusBadge = statusBadge,
                actions = {
                    // Actions report their notices into this page's row.
                    CompositionLocalProvider(
                        LocalInlineNoticeReporter provides { n -> notice.value = n }
                    ) {
                        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
                            actions()
                            // There is a single notice slot. A newly reported notice replaces the
                            // one shown.
                            notice.value?.let { n ->
                                InlineNoticeRow(notice = n, onDismiss = { notice.value = null })
                            }
                        }
                    }
                },
                seasonCard = { season ->
                    val onClick: () -> Unit = {
                        nav?.push?.invoke(
                            MacDetailRoute.Season(
                                MacSeasonRoute(
                                    seriesId = seriesId, seriesTitle = title,
                                    seasonNumber = season.seasonNumber ?: 1,
                                    seasonName = season.name,
                                    posterPath = season.posterPath,
                                    watchlistItemId = watchlistItemId,
                                    sonarrId = sonarrId
                                )
                            )
                        )
                    }
                    DetailSeasonCard(season, seriesId, plainButton(Modifier, season.name, onClick))
                },
                collectionCard = { part ->
                    // Opens the part as a collection-part page on the pane.
                    val label = part.title ?: "Unknown"
                    val onClick: () -> Unit = {
                        val result = TMDBSearchResult(
                            id = part.id,
                            title = part.title ?: "Unknown",
                            year = part.year,
                            posterPath = part.posterPath,
                            overview = part.overview,
                            mediaType = TMDBMediaKind.MOVIE,
                            releaseDate = part.releaseDate
                        )
                        nav?.pane?.let { pushCollectionPartPage(result, it) }
                    }
                    DetailCollectionPartCard(part, plainButton(Modifier, label, onClick))
                },
                onActorTapped = { member ->
                    nav?.push?.invoke(
                        MacDetailRoute.Actor(
                            ActorDestination(
                                member.id, member.name, member.profilePath
                            )
                        )
                    )
                }
            )
        }
    }
}

/**
 * Detail page for a collection part, backed by a search-result view model
 * kept in the page store.
 */
@Composable
internal fun MacCollectionPartDetailView(result: TMDBSearchResult) {
    val store = rememberDetailPageStore()
    // Kept in the store so recomposition reuses the same view model, and its work runs in the
    // store's scope.
    val viewModel = store.getOrPut("detailViewModel") {
        DetailCollaborators.makeDetailViewModel(
            source = DetailSource.SearchResult(result),
            scope = store.scope
        )
    }
    MacDetailPage(
        viewModel = viewModel,
        seriesId = result.id,
        title = result.title,
        watchlistItemId = null,
        sonarrId = null,
        tracksRecentlyViewed = false,
        statusBadge = {
            CollectionPartStatusBadge(result, PipelineUi.settings)
        },
        actions = {
            CollectionPartActionsView(result)
        }
    )
}

// ── Inline notice row + fallback ─────────────────────────────────────────

/** Receives notices reported from inside a detail page; `null` outside one. */
internal val LocalInlineNoticeReporter = compositionLocalOf<((InlineNotice) -> Unit)?> { null }

/**
 * A notice card: glyph, title and message, a dismiss control and, for
 * notices with a primary action, an action button that first dismisses
 * the row and then runs the action.
 */
@Composable
internal fun InlineNoticeRow(
    notice: InlineNotice,
    modifier: Modifier = Modifier,
    onDismiss: () -> Unit
) {
    val primary = notice.primary
    val shape = RoundedCornerShape(MacTokens.Corner.base)
    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(DC.cardBackground, shape)
            .padding(MacTokens.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
            // A notice without a primary action shows an orange warning glyph. One with an action
            // shows the accent info glyph.
            MacGlyph(
                if (primary == null) MacGlyphs.exclamationTriangleFill else DetailGlyphs.infoCircleFill,
                size = DT.bodyIcon,
                tint = if (primary == null) DC.signalOrange else DC.accent,
                // The glyph is decoration; the title carries the state.
                modifier = Modifier.clearAndSetSemantics { }
            )
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)
            ) {
                BasicText(
                    notice.title,
                    style = DT.callout(FontWeight.SemiBold).copy(color = DC.primaryText)
                )
                BasicText(
                    notice.message,
                    style = DT.callout().copy(color = DC.secondaryText)
                )
            }
            // Runs the notice's own dismiss hook, then the caller's.
            val dismiss = if (primary == null) "Dismiss" else "Not now"
            OrgoGlassCloseButton(
                label = dismiss,
                onClick = { notice.onDismiss?.invoke(); onDismiss() },
                tint = DC.primaryText
            )
        }
        // Destructures primary into its title and action.
        primary?.let { (title, action) ->
            // Dismisses the row, then runs the action.
            val guarded = { onDismiss(); action() }
            DetailActionButton(
                icon = "play.fill",
                title = title, style = DetailActionButtonStyle.plexWatch,
                modifier = plainButton(Modifier, title, guarded)
            )
        }
    }
}

/**
 * Shows [content] with the notice row below it while a notice is set.
 */
@Composable
internal fun InlineNoticeFallback(
    notice: MutableState<InlineNotice?>,
    content: @Composable () -> Unit
) {
    // Unlike MacDetailPage, the caller owns the notice state. Dismissing clears it back to null.
    Column(
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = {
            content()
            notice.value?.let { n ->
                InlineNoticeRow(notice = n, onDismiss = { notice.value = null })
            }
        }
    )
}
