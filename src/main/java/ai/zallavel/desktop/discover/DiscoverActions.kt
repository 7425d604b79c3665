package ai.zallavel.desktop.discover

import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.detail.PlexLibraryState
import ai.zallavel.desktop.detail.components.PlexWatchNowButton
import ai.zallavel.desktop.detail.components.PlexWatchNowCoachPrompt
import ai.zallavel.desktop.pipeline.PipelineUi
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

/**
 * Caption shown under the Plex actions only when the title is already in the library and is also
 * requested, either from an existing item or one just added.
 */
const val READY_TO_WATCH_NOTE = "This title is ready to watch."

/**
 * Display-only pill with no click handling. ActionCapsule adds the click, and the dimmed "Add to
 * Requests" state uses this directly so it stays inert.
 */
@Composable
fun DetailActionButton(
    icon: ImageVector,
    title: String,
    modifier: Modifier = Modifier,
    foreground: DetailActionButtonStyle = DetailActionButtonStyle.Primary,
    isPulsing: Boolean = false,
) {
    val color = Mac.colors
    val fg = when (foreground) {
        DetailActionButtonStyle.Primary -> DiscoverColors.Action.brandBlue
        DetailActionButtonStyle.Destructive -> DiscoverColors.Action.destructive
        DetailActionButtonStyle.Searching -> DiscoverColors.Action.searching
        DetailActionButtonStyle.PlexWatch -> MacColors.white
        DetailActionButtonStyle.PlexLibrary -> color.secondaryText
    }
    // Primary and Searching fall through to a white fill. Destructive and PlexLibrary share the
    // same translucent fill, and the foreground colour tells them apart.
    val fill = when (foreground) {
        DetailActionButtonStyle.Destructive ->
            color.onDark(0.15f)
        DetailActionButtonStyle.PlexWatch -> DiscoverColors.Action.plexWatchFill
        DetailActionButtonStyle.PlexLibrary -> color.onDark(0.15f)
        else -> MacColors.white
    }

    // Both Plex styles get a smaller glyph and tighter gap than the request buttons.
    val isPlex = foreground == DetailActionButtonStyle.PlexWatch ||
        foreground == DetailActionButtonStyle.PlexLibrary
    val iconSize = if (isPlex) MacTokens.IconSize.sm else MacTokens.IconSize.mdLarge
    val iconSpacing = if (isPlex) MacTokens.Spacing.xsPlus else MacTokens.Spacing.sm

    // Only the glyph pulses; the label stays fully opaque.
    val pulseAlpha = if (isPulsing) {
        // Fades the glyph from 1.0 to 0.4 over 600 ms and back, so one full cycle takes 1200 ms.
        // The transition only exists while isPulsing is true, so it restarts at full opacity each
        // time pulsing turns on.
        rememberInfiniteTransition(label = "actionPulse").animateFloat(
            initialValue = 1.0f,
            targetValue = 0.4f,
            animationSpec = infiniteRepeatable(
                animation = tween(600),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "actionPulseAlpha",
        ).value
    } else {
        1.0f
    }

    // The clip comes before the background so the fill is drawn as a pill. Because the padding
    // comes before defaultMinSize, the minimum height applies inside the padding. The total height
    // is at least d20 plus twice mdPlus.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(CircleShape)
            .background(fill)
            .padding(vertical = MacTokens.Spacing.mdPlus)
            .defaultMinSize(minHeight = DiscoverTokens.Dimension.d20),
        horizontalArrangement = Arrangement.spacedBy(iconSpacing, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MacGlyph(
            glyph = icon,
            size = iconSize,
            tint = fg,
            modifier = Modifier.alpha(pulseAlpha),
        )
        // Kept to one line so a half-width button in a two-button row doesn't grow taller than its
        // neighbour.
        Text(
            text = title,
            color = fg,
            style = MacType.bodySemibold.copy(
                fontWeight = FontWeight.SemiBold,
                fontSize = DiscoverTokens.actionButtonLabelSize,
            ),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * The clip is repeated ahead of clickable so the press indication stays inside the pill. The title
 * doubles as the accessibility click label.
 */
@Composable
private fun ActionCapsule(
    icon: ImageVector,
    title: String,
    foreground: DetailActionButtonStyle,
    modifier: Modifier = Modifier,
    isPulsing: Boolean = false,
    onClick: () -> Unit,
) {
    DetailActionButton(
        icon = icon,
        title = title,
        foreground = foreground,
        isPulsing = isPulsing,
        modifier = modifier
            .clip(CircleShape)
            .clickable(
                onClickLabel = title,
                role = Role.Button,
                onClick = onClick,
            ),
    )
}

@Composable
fun UnavailableActionsView(
    onReRequest: () -> Unit,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "This title is no longer available to watch.",
            color = Mac.colors.secondaryText,
            style = MacType.caption,
            textAlign = TextAlign.Center,
        )
        // Both capsules take weight(1f), so the two buttons split the row evenly whatever their
        // label lengths.
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.smPlus),
            verticalAlignment = Alignment.Top,
        ) {
            ActionCapsule(
                icon = DiscoverGlyphs.arrowClockwise,
                title = "Get It Again",
                foreground = DetailActionButtonStyle.Primary,
                modifier = Modifier.weight(1f),
                onClick = onReRequest,
            )
            ActionCapsule(
                icon = MacGlyphs.trash,
                title = "Remove Request",
                foreground = DetailActionButtonStyle.Destructive,
                modifier = Modifier.weight(1f),
                onClick = onRemove,
            )
        }
    }
}

/**
 * The branches are checked in order and only the first match renders. Unavailable and unmatchable
 * statuses therefore win over being in the Plex library. An existing item that was not just added
 * shows its tracked search state before the didAdd animation is considered.
 */
@Composable
fun DiscoverActionButtonsView(
    plexState: PlexLibraryState,
    title: String,
    existingItem: WatchlistItem?,
    didAdd: Boolean,
    showSearchingButton: Boolean,
    isSearchingByTmdbId: Boolean,
    onAdd: () -> Unit,
    onRemoveExisting: (WatchlistItem) -> Unit,
    onRemoveCurrent: () -> Unit,
    modifier: Modifier = Modifier,
    unmatchableItem: WatchlistItem? = null,
    onReRequest: ((WatchlistItem) -> Unit)? = null,
) {
    // Held here rather than inside PlexActions so the note and coach prompt persist across
    // recompositions. Both PlexWatchNowButton placements share the same state, so switching
    // between the requested and unrequested layouts does not reset it.
    val watchNowNote = remember { mutableStateOf<String?>(null) }
    val watchNowCoach = remember { mutableStateOf<PlexWatchNowCoachPrompt?>(null) }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (existingItem != null && existingItem.status == WatchlistStatus.unavailable) {
            // When onReRequest is null, "Get It Again" still renders but does nothing when
            // pressed.
            UnavailableActionsView(
                onReRequest = { onReRequest?.invoke(existingItem) },
                onRemove = { onRemoveExisting(existingItem) },
            )
        } else if (existingItem != null && existingItem.status == WatchlistStatus.unmatchable) {
            UnmatchedNote()
            ActionCapsule(
                icon = MacGlyphs.trash,
                    title = "Remove Request",
                    foreground = DetailActionButtonStyle.Destructive,
                    onClick = { onRemoveExisting(existingItem) },
                )
            } else if (unmatchableItem != null && existingItem == null) {
            UnmatchedNote()
            // Dimmed and not clickable: an unmatched title can't be requested.
            DetailActionButton(
                icon = MacGlyphs.plus,
                title = "Add to Requests",
                foreground = DetailActionButtonStyle.Primary,
                modifier = Modifier.alpha(0.4f),
                isPulsing = false,
            )
        } else if (plexState.isInLibrary) {
            PlexActions(
                plexState = plexState,
                title = title,
                existingItem = existingItem,
                didAdd = didAdd,
                watchNowNote = watchNowNote,
                watchNowCoach = watchNowCoach,
                onAdd = onAdd,
                onRemoveExisting = onRemoveExisting,
                onRemoveCurrent = onRemoveCurrent,
            )
        } else if (existingItem != null && !didAdd) {
            // The search state is looked up by item id and current status rather than read from
            // showSearchingButton, which only drives the just-added case.
            val isSearching = PipelineUi.searchingStateManager.shouldShowSearching(existingItem.id, existingItem.status)
            SearchingOrAdded(
                isSearching = isSearching,
                onClick = { onRemoveExisting(existingItem) },
            )
        } else if (didAdd) {
            // Crossfades over 400 ms between Searching and Added as showSearchingButton changes.
            // Removal goes through onRemoveCurrent because this branch does not use an existing
            // item.
            AnimatedContent(
                targetState = showSearchingButton,
                transitionSpec = {
                    fadeIn(animationSpec = tween(400)) togetherWith
                        fadeOut(animationSpec = tween(400))
                },
                label = "didAdd",
            ) { searching ->
                SearchingOrAdded(
                    isSearching = searching,
                    onClick = onRemoveCurrent,
                )
            }
        } else if (isSearchingByTmdbId) {
            // A search started by TMDB id shows Searching without any watchlist item yet.
            SearchingOrAdded(
                isSearching = true,
                onClick = onRemoveCurrent,
            )
        } else {
            ActionCapsule(
                icon = MacGlyphs.plus,
                title = "Add to Requests",
                foreground = DetailActionButtonStyle.Primary,
                onClick = onAdd,
            )
        }
    }
}

@Composable
private fun UnmatchedNote() {
    Text(
        text = "This title could not be matched in Sonarr/Radarr.",
        color = Mac.colors.secondaryText,
        style = MacType.caption,
        textAlign = TextAlign.Center,
    )
}

/**
 * Both states call the same handler; on every call site that handler removes the request.
 */
@Composable
private fun SearchingOrAdded(isSearching: Boolean, onClick: () -> Unit) {
    if (isSearching) {
        ActionCapsule(
            icon = MacGlyphs.magnifyingGlass,
            title = "Searching",
            foreground = DetailActionButtonStyle.Searching,
            isPulsing = true,
            onClick = onClick,
        )
    } else {
        ActionCapsule(
            icon = MacGlyphs.checkmark,
            title = "Added",
            foreground = DetailActionButtonStyle.Primary,
            onClick = onClick,
        )
    }
}

@Composable
private fun PlexActions(
    plexState: PlexLibraryState,
    title: String,
    existingItem: WatchlistItem?,
    didAdd: Boolean,
    watchNowNote: MutableState<String?>,
    watchNowCoach: MutableState<PlexWatchNowCoachPrompt?>,
    onAdd: () -> Unit,
    onRemoveExisting: (WatchlistItem) -> Unit,
    onRemoveCurrent: () -> Unit,
) {
    val color = Mac.colors
    val removeTitle = "Remove Request"
    val addTitle = "Add to Requests"

    // True for an item already on the watchlist or one added in this session, even before it
    // exists as an item.
    val isAlreadyRequested = existingItem != null || didAdd

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (isAlreadyRequested) {
            Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.smPlus)) {
                PlexWatchNowButton(
                    plexState = plexState,
                    title = title,
                    inlineNote = watchNowNote,
                    inlineCoach = watchNowCoach,
                    modifier = Modifier.weight(1f),
                )
                // Prefers removing the known item and falls back to onRemoveCurrent only when
                // existingItem is null. onRemoveExisting returns Unit, which is never null, so the
                // fallback cannot also fire after it.
                ActionCapsule(
                    icon = MacGlyphs.trash,
                    title = removeTitle,
                    foreground = DetailActionButtonStyle.Destructive,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        existingItem?.let { onRemoveExisting(it) } ?: onRemoveCurrent()
                    },
                )
            }
        } else {
            PlexWatchNowButton(
                plexState = plexState,
                title = title,
                inlineNote = watchNowNote,
                inlineCoach = watchNowCoach,
            )
        }

        // Shown only while the note is non-null.
        watchNowNote.value?.let { note ->
            Text(
                text = note,
                color = color.secondaryText,
                style = MacType.caption,
                textAlign = TextAlign.Center,
            )
        }

        if (isAlreadyRequested) {
            Text(
                text = READY_TO_WATCH_NOTE,
                color = color.secondaryText,
                style = MacType.caption,
            )
        } else {
            // The library note replaces the ready-to-watch note when nothing has been requested
            // yet.
            Text(
                text = plexState.alreadyInLibraryNote,
                color = color.secondaryText,
                style = MacType.caption,
            )
            // A small text-style link rather than a capsule. Requesting is secondary here because
            // the title can already be watched.
            Row(
                modifier = Modifier
                    .clickable(
                        onClickLabel = "Adds it to your requests",
                        role = Role.Button,
                        onClick = onAdd,
                    )
                    .semantics(mergeDescendants = false) {
                        onClick(label = "Adds it to your requests") {
                            onAdd()
                            true
                        }
                    },
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MacGlyph(
                    glyph = MacGlyphs.plus,
                    size = MacTokens.IconSize.xs,
                    tint = DiscoverColors.detailSheetPrimaryText,
                )
                Text(
                    text = addTitle,
                    color = DiscoverColors.detailSheetPrimaryText,
                    style = MacType.captionSemibold,
                )
            }
        }
    }
}
