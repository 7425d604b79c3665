package ai.zallavel.desktop.hub

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.rename.ManualMatchInfo
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.rename.ParsedInfo
import ai.zallavel.core.rename.RenamerCoordinator
import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.theme.HubSheetTokens
import ai.zallavel.desktop.theme.Mac
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException
import ai.zallavel.desktop.theme.HubSheetType
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import ai.zallavel.desktop.theme.HubSheetColors
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.getValue
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import ai.zallavel.core.rename.BeforeAfterItem
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.unit.Dp
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.onboarding.OnboardingSpinner
import ai.zallavel.desktop.theme.HubSheetGlyphs
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.semantics.selected

// Sheet for searching TMDB and picking a match by hand: sets up the search state, runs the
// debounced search effect and hands the content to the sheet frame.
@Composable
fun ManualMatchView(
    coordinator: RenamerCoordinator,
    info: ManualMatchInfo,
    onSelect: (TMDBSearchResult, ParsedInfo) -> Unit,
    onCancel: () -> Unit,
)
{
    val colors = Mac.colors
    // Keyed on info, so opening the sheet for another item resets every field below to that item's
    // parsed values.
    val searchQuery = remember(info) { mutableStateOf(info.parsedInfo.title) }
    val mediaKind = remember(info) {
        mutableStateOf(
            if (info.parsedInfo.mediaType == MediaType.movie) TMDBMediaKind.MOVIE
            else TMDBMediaKind.SERIES,
        )
    }
    val searchResults = remember(info) { mutableStateOf(emptyList<TMDBSearchResult>()) }
    val searchFailed = remember(info) { mutableStateOf(false) }
    val selectedResultID = remember(info) { mutableStateOf<Int?>(null) }
    val isSearching = remember(info) { mutableStateOf(false) }
    // Blank when the parsed info has no season, so the field starts empty rather than showing
    // "null".
    val seasonOverride = remember(info) { mutableStateOf(info.parsedInfo.season?.toString() ?: "") }
    val episodeOverride = remember(info) { mutableStateOf(info.parsedInfo.episode?.toString() ?: "") }
    val beforeAfter = coordinator.beforeAfter.collectAsState()

    // Derived on each recomposition, so a new result list without the chosen id leaves nothing
    // selected.
    val selectedResult = readSearchResults(searchResults).firstOrNull { result ->
        result.id == readSelectedResultId(selectedResultID)
    }
    val beforeAfterItem = readBeforeAfter(beforeAfter).getOrNull(info.id)
    // Falls back to the parsed title when there is no before/after entry for this item.
    val originalFilename = beforeAfterItem?.beforeURL?.name ?: info.parsedInfo.title

    // Keyed on query and kind so that either change restarts the debounce and search.
    LaunchedEffect(readSearchQuery(searchQuery), readMediaKind(mediaKind)) {
        val query = readSearchQuery(searchQuery).trimmingSwiftWhitespaces()
        // A blank query clears results, the error flag and a spinner left by a cancelled search,
        // without sending a request.
        if (query.isEmpty()) {
            writeSearchResults(searchResults, emptyList())
            writeSearchFailed(searchFailed, false)
            writeIsSearching(isSearching, false)
            return@LaunchedEffect
        }

        try {
            // Debounce: a change to the query or kind cancels this effect before the request
            // fires, so fast typing does not send a request for every keystroke.
            delay(SEARCH_DEBOUNCE_MILLIS)
            writeIsSearching(isSearching, true)
            val results = coordinator.searchForManualMatch(query, readMediaKind(mediaKind))
            writeSearchResults(searchResults, results)
            writeSearchFailed(searchFailed, false)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            AppLogger.error("Manual match search failed: ${error.message ?: error.toString()}")
            writeSearchResults(searchResults, emptyList())
            writeSearchFailed(searchFailed, true)
        }
        writeIsSearching(isSearching, false)
    }

    HubSheetFrame(
        width = HubSheetTokens.Modal.extraLargeWidth,
        height = HubSheetTokens.Modal.manualMatchHeight,
    ) {
        ManualMatchContent(
            colors = colors,
            originalFilename = originalFilename,
            mediaKindState = mediaKind,
            searchQueryState = searchQuery,
            seasonOverrideState = seasonOverride,
            episodeOverrideState = episodeOverride,
            selectedResultIdState = selectedResultID,
            isSearchingState = isSearching,
            searchResultsState = searchResults,
            searchFailedState = searchFailed,
            onCancel = onCancel,
            selectedResult = selectedResult,
            info = info,
            onSelect = onSelect,
        )
    }
}

private const val SEARCH_DEBOUNCE_MILLIS: Long = 300

/**
 * A compact input with a letter prefix beside a narrow single-line field. The label is used only
 * as the accessibility description.
 */
@Composable
private fun OverrideField(
    letter: String,
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
) {
    val colors = Mac.colors
    Row(
        modifier = Modifier
            .background(colors.cardBackgroundElevated, RoundedCornerShape(MacTokens.Corner.base))
            .padding(horizontal = MacTokens.Spacing.xs, vertical = MacTokens.Spacing.xs),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(letter, color = colors.secondaryText, style = HubSheetType.calloutSemibold)
        // The width is fixed, so longer single-line input scrolls within the field instead of
        // widening the row.
        PlainTextField(
            value = value,
            onValueChange = onValueChange,
            placeholder = "##",
            style = HubSheetType.calloutDigits,
            modifier = Modifier.width(HubSheetTokens.Dimension.d32).semantics {
                // Accessibility label for the input.
                contentDescription = label
            },
        )
    }
}

/** Bare BasicTextField without Material chrome. */
@Composable
private fun PlainTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
) {
    val colors = Mac.colors
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle = style.copy(color = colors.primaryText),
        singleLine = true,
        cursorBrush = androidx.compose.ui.graphics.SolidColor(colors.primaryText),
        decorationBox = { inner ->
            androidx.compose.foundation.layout.Box {
                // The hint shows only while the field holds no text, and an empty placeholder
                // string draws nothing.
                if (value.isEmpty() && placeholder.isNotEmpty()) {
                    Text(placeholder, color = colors.tertiaryText, style = style)
                }
                // Compose requires the decoration box to call the inner field exactly once.
                // Drawing it after the placeholder in the same Box layers the editable text and
                // cursor over the hint.
                inner()
            }
        },
    )
}

// The media kind picker: a two-segment control whose highlight slides between Movie and TV Show.
@Composable
private fun MediaKindPicker(selection: TMDBMediaKind, onSelect: (TMDBMediaKind) -> Unit) {
    val colors = Mac.colors
    val width = HubSheetTokens.Dimension.d180
    // Both segments and the highlight share this width, so their edges line up with the sliding
    // offset.
    val segW = width / 2
    // Any kind other than SERIES parks the highlight at zero, the left half, so only TV Show moves
    // it right. A damping ratio below 1 lets the spring overshoot slightly before settling.
    val offset by animateDpAsState(
        targetValue = if (selection == TMDBMediaKind.SERIES) segW else segW * 0,
        animationSpec = spring(dampingRatio = 0.7f, stiffness = 438.6f),
        label = "mediaKindHighlight",
    )
    Box(
        Modifier.size(width, HubSheetTokens.Dimension.d32)
            .background(HubSheetColors.pickerTrack(colors), CircleShape),
    ) {
        // Declared before the Row so it draws underneath the segment labels; it uses the same
        // width as each segment so it covers exactly one half.
        Box(
            Modifier.offset(x = offset)
                .width(segW)
                .fillMaxHeight()
                .background(HubSheetColors.pickerHighlight(colors), CircleShape),
        )
        Row(Modifier.fillMaxSize()) {
            MediaKindSegment(
                title = "Movie",
                isSelected = selection == TMDBMediaKind.MOVIE,
                width = segW,
                onClick = { onSelect(TMDBMediaKind.MOVIE) },
            )
            MediaKindSegment(
                title = "TV Show",
                isSelected = selection == TMDBMediaKind.SERIES,
                width = segW,
                onClick = { onSelect(TMDBMediaKind.SERIES) },
            )
        }
    }
}

private fun applyMatch(
    selectedResult: TMDBSearchResult?,
    info: ManualMatchInfo,
    onSelect: (TMDBSearchResult, ParsedInfo) -> Unit,
    seasonOverride: MutableState<String>,
    episodeOverride: MutableState<String>,
) {
    // With no selected result, nothing is applied and onSelect is never called.
    selectedResult?.let { result ->
        // Apply season/episode overrides to parsed info
        var overrideInfo = info.parsedInfo
        // Only a positive integer replaces the parsed season. Blank, non-numeric, zero or negative
        // text keeps it, so "3" gives season 3 and "0" leaves it unchanged.
        seasonOverride.value.toIntOrNull()?.let { s ->
            if (s > 0) overrideInfo = overrideInfo.copy(season = s)
        }
        // Same rule for the episode, checked independently of the season override.
        episodeOverride.value.toIntOrNull()?.let { e ->
            if (e > 0) overrideInfo = overrideInfo.copy(episode = e)
        }
        onSelect(result, overrideInfo)
    }
}


@Composable
private fun RowScope.ManualMatchFooterButtons(
    onCancel: () -> Unit,
    selectedResult: TMDBSearchResult?,
    info: ManualMatchInfo,
    seasonOverride: MutableState<String>,
    episodeOverride: MutableState<String>,
    onSelect: (TMDBSearchResult, ParsedInfo) -> Unit,
    selectedResultID: MutableState<Int?>,
    shadow: Modifier,
) {
    SolidButton(
        label = "Cancel", onClick = onCancel, modifier = shadow
    )
    // Enablement follows selectedResultID, but applyMatch reads selectedResult, so a click while
    // that is null does nothing.
    SolidButton(
        label = "Apply Match", onClick = {
            applyMatch(
                selectedResult,
                info,
                onSelect,
                seasonOverride,
                episodeOverride
            )
        },
        modifier = shadow,
        kind = SolidButtonKind.Prominent,
        enabled = selectedResultID.value != null
    )
}

@Composable
private fun MediaKindSegment(
    title: String,
    isSelected: Boolean,
    width: Dp,
    onClick: () -> Unit,
) {
    val colors = Mac.colors
    // Remembered so the same source is kept across recompositions of this segment.
    val interactionSource = remember { MutableInteractionSource() }

    Box(
        modifier = Modifier
            .width(width)
            .fillMaxHeight()
            .semantics { mediaKindSelectedSemantics(isSelected, this) }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = title,
            color = if (isSelected) colors.onFill else colors.ink(0.6f),
            maxLines = 1,
            style = HubSheetType.bodySemibold,
        )
    }
}

// Trims leading and trailing tabs and space-separator characters.
private fun String.trimmingSwiftWhitespaces(): String {
    // Trims only tabs and Unicode space separators (category Zs), so newlines and carriage returns
    // are kept. An empty or all-blank string yields "".
    var start = 0
    var end = length - 1
    var startTrimmed = false

    while (start <= end) {
        // The start is scanned first, then the end, both in one loop.
        val candidate = if (!startTrimmed) this[start] else this[end]
        val isWhitespace = candidate == '\t' ||
            Character.getType(candidate) == Character.SPACE_SEPARATOR.toInt()
        if (!startTrimmed) {
            if (isWhitespace) {
                start += 1
            } else {
                // Once a non-blank character is found at start, the end scan can't go past it, so
                // end stays at least start.
                startTrimmed = true
            }
        } else {
            if (isWhitespace) {
                end -= 1
            } else {
                // Stop at the first non-blank character from the end; nothing between start and
                // end is inspected.
                break
            }
        }
    }

    // End is inclusive, so one is added for substring. For " \tab " this gives start = 2, end = 3,
    // and the result "ab". When every character is blank, start passes end and the result is
    // empty.
    return substring(start, end + 1)
}

private fun readSearchQuery(searchQuery: MutableState<String>): String = searchQuery.value

private fun setSearchQuery(searchQuery: MutableState<String>, value: String) {
    searchQuery.value = value
}

private fun readMediaKind(mediaKind: MutableState<TMDBMediaKind>): TMDBMediaKind = mediaKind.value

private fun setMediaKind(mediaKind: MutableState<TMDBMediaKind>, value: TMDBMediaKind) {
    mediaKind.value = value
}

private fun readSearchResults(searchResults: MutableState<List<TMDBSearchResult>>): List<TMDBSearchResult> =
    searchResults.value

private fun writeSearchResults(searchResults: MutableState<List<TMDBSearchResult>>, value: List<TMDBSearchResult>) {
    searchResults.value = value
}

private fun getSearchFailed(searchFailed: MutableState<Boolean>): Boolean = searchFailed.value

private fun writeSearchFailed(searchFailed: MutableState<Boolean>, value: Boolean) {
    searchFailed.value = value
}

private fun readSelectedResultId(selectedResultId: MutableState<Int?>): Int? = selectedResultId.value

private fun setSelectedResultId(selectedResultId: MutableState<Int?>, value: Int?) {
    selectedResultId.value = value
}

private fun getIsSearching(isSearching: MutableState<Boolean>): Boolean = isSearching.value

private fun writeIsSearching(isSearching: MutableState<Boolean>, value: Boolean) {
    isSearching.value = value
}

private fun getSeasonOverride(seasonOverride: MutableState<String>): String = seasonOverride.value

private fun setSeasonOverride(seasonOverride: MutableState<String>, value: String) {
    seasonOverride.value = value
}

private fun getEpisodeOverride(episodeOverride: MutableState<String>): String = episodeOverride.value

private fun setEpisodeOverride(episodeOverride: MutableState<String>, value: String) {
    episodeOverride.value = value
}

private fun readBeforeAfter(beforeAfter: State<List<BeforeAfterItem>>): List<BeforeAfterItem> = beforeAfter.value

private fun getMediaKindPickerOffset(offset: State<Dp>): Dp = offset.value

private fun SemanticsPropertyReceiver.applyHeadingSemantics() {
    heading()
}

private fun onSearchQueryChanged(searchQuery: MutableState<String>, value: String) {
    setSearchQuery(searchQuery, value)
}

private fun onMediaKindChanged(mediaKind: MutableState<TMDBMediaKind>, value: TMDBMediaKind) {
    setMediaKind(mediaKind, value)
}

private fun onSeasonOverrideChanged(seasonOverride: MutableState<String>, value: String) {
    setSeasonOverride(seasonOverride, value)
}

private fun onEpisodeOverrideChanged(episodeOverride: MutableState<String>, value: String) {
    setEpisodeOverride(episodeOverride, value)
}

private fun SemanticsPropertyReceiver.applyHiddenSemantics() {
    hideFromAccessibility()
}

/**
 * The value is a non-null Int, so this path can select a result but never clear the selection.
 */
private fun onSelectedResultChanged(selectedResultId: MutableState<Int?>, value: Int) {
    setSelectedResultId(selectedResultId, value)
}

// Body of the manual match sheet: the title and file name, the search field,
// the media kind picker, the season and episode overrides, and the area that
// shows search progress or the results, with the footer buttons on top.
@Composable
private fun BoxScope.ManualMatchContent(
    colors: MacPalette,
    originalFilename: String,
    mediaKindState: MutableState<TMDBMediaKind>,
    searchQueryState: MutableState<String>,
    seasonOverrideState: MutableState<String>,
    episodeOverrideState: MutableState<String>,
    selectedResultIdState: MutableState<Int?>,
    isSearchingState: MutableState<Boolean>,
    searchResultsState: MutableState<List<TMDBSearchResult>>,
    searchFailedState: MutableState<Boolean>,
    onCancel: () -> Unit,
    selectedResult: TMDBSearchResult?,
    info: ManualMatchInfo,
    onSelect: (TMDBSearchResult, ParsedInfo) -> Unit,
) {
    // The column fills the whole box. The footer buttons are placed after it in the same BoxScope,
    // so they draw on top of its bottom-end corner, over the results area, instead of taking their
    // own row.
    Column(modifier = Modifier.fillMaxSize()) {
        // Header
        Column(
            modifier = Modifier.padding(
                start = MacTokens.Modal.padding,
                top = MacTokens.Modal.padding,
                end = MacTokens.Modal.padding,
                bottom = MacTokens.Spacing.md,
            ),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        ) {
            // Marking the title as a heading lets screen reader users jump straight to the start
            // of the sheet.
            Text(
                text = "Manual Match",
                style = HubSheetType.title1Bold,
                color = colors.primaryText,
                modifier = Modifier.semantics { heading() },
            )

            Text(
                text = "Search TMDB for the correct title. ZallaVel will remember your selection for next time.",
                style = HubSheetType.body,
                color = colors.secondaryText,
            )
        }

        // File context banner
        Row(
            modifier = Modifier
                .padding(
                    start = MacTokens.Modal.padding,
                    end = MacTokens.Modal.padding,
                    bottom = MacTokens.Spacing.base,
                )
                .background(colors.cardBackground, CircleShape)
                .padding(
                    horizontal = MacTokens.Spacing.sm,
                    vertical = MacTokens.Spacing.xs,
                ),
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MacGlyph(
                HubSheetGlyphs.docText,
                MacTokens.IconSize.sm,
                colors.secondaryText,
            )
            // One line with a middle ellipsis keeps both the start and the end of a long file name
            // visible, including its extension.
            Text(
                text = originalFilename,
                style = HubSheetType.calloutMedium,
                color = colors.secondaryText,
                maxLines = 1,
                overflow = TextOverflow.MiddleEllipsis,
            )
        }

        // Search + filters bar
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.cardBackground.copy(alpha = 0.5f))
                .padding(
                    horizontal = MacTokens.Modal.padding,
                    vertical = MacTokens.Spacing.sm,
                ),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        ) {
            // Search box + media kind picker
            Row(
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the search field all the width the media kind picker leaves
                // over, so the picker keeps its natural size.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .background(
                            colors.cardBackgroundElevated,
                            RoundedCornerShape(MacTokens.Corner.base),
                        )
                        .border(
                            MacTokens.Border.base,
                            colors.accent.copy(alpha = 0.4f),
                            RoundedCornerShape(MacTokens.Corner.base),
                        )
                        .padding(MacTokens.Spacing.sm),
                    horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    MacGlyph(
                        MacGlyphs.magnifyingGlass,
                        MacTokens.IconSize.smPlus,
                        colors.secondaryText,
                    )
                    // Every keystroke writes straight into searchQueryState. The no-results title
                    // shows this same value, so it matches whatever is typed at that moment.
                    PlainTextField(
                        value = searchQueryState.value,
                        onValueChange = { searchQueryState.value = it },
                        placeholder = "Search TMDB by title...",
                        style = HubSheetType.body,
                        modifier = Modifier.weight(1f),
                    )
                }

                // Media kind picker
                MediaKindPicker(
                    selection = mediaKindState.value,
                    onSelect = { mediaKindState.value = it },
                )
            }

            // Season/Episode overrides (series only)
            if (mediaKindState.value == TMDBMediaKind.SERIES) {
                // Hiding this row when the kind is not SERIES does not clear the override values.
                // They are still passed to the footer buttons whatever kind is selected.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "Override:",
                        style = HubSheetType.callout,
                        color = colors.secondaryText,
                    )

                    OverrideField(
                        letter = "S",
                        value = seasonOverrideState.value,
                        onValueChange = { seasonOverrideState.value = it },
                        label = "Season number override",
                    )

                    OverrideField(
                        letter = "E",
                        value = episodeOverrideState.value,
                        onValueChange = { episodeOverrideState.value = it },
                        label = "Episode number override",
                    )

                    // The trailing spacer takes the free width, so the label and both override
                    // fields stay packed at the start of the row.
                    Spacer(Modifier.weight(1f))
                }
            }
        }

        HorizontalDivider(
            thickness = MacTokens.Border.base,
            color = colors.cardBackground,
        )

        // Results / states area
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            when {
                // The spinner shows only while a search runs and there are no results yet. If an
                // earlier search left results, they stay on screen during the new search. This
                // branch must come before the empty check below, or a running search would show
                // the empty message.
                isSearchingState.value && searchResultsState.value.isEmpty() -> {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(
                            MacTokens.Spacing.sm,
                            Alignment.CenterVertically,
                        ),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        OnboardingSpinner(HubSheetTokens.Dimension.d32)
                        Text(
                            text = "Searching TMDB...",
                            style = HubSheetType.callout,
                            color = colors.tertiaryText,
                        )
                    }
                }

                // Reached only when no search is running and there are no results.
                // searchFailedState decides whether this reads as an error or as an empty result
                // set.
                searchResultsState.value.isEmpty() -> {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(
                            MacTokens.Spacing.md,
                            Alignment.CenterVertically,
                        ),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The large glyph is decoration only. It is dimmed and hidden from
                        // accessibility because the two texts below carry the message.
                        MacGlyph(
                            MacGlyphs.magnifyingGlass,
                            MacTokens.IconSize.display,
                            colors.secondaryText,
                            modifier = Modifier
                                .alpha(0.5f)
                                .semantics { hideFromAccessibility() },
                        )

                        Column(
                            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The failure wording takes priority over the no-results wording. An
                            // empty result list after a failed search must not say that nothing
                            // matched the query.
                            Text(
                                text = if (searchFailedState.value) "Couldn\u2019t Search"
                                else "No Results for \"${searchQueryState.value}\"",
                                style = HubSheetType.title3Semibold,
                                color = colors.primaryText,
                            )
                            Text(
                                text = if (searchFailedState.value) "The search could not be completed. Check your connection and try again."
                                else "Check the spelling or try a different title.",
                                style = HubSheetType.callout,
                                color = colors.tertiaryText,
                            )
                        }
                    }
                }

                else -> {
                    // Selection is kept as a result ID in selectedResultIdState. The footer gets
                    // the matching selectedResult from the caller, so the two must stay in step.
                    MatchResultList(
                        results = searchResultsState.value,
                        selectedID = selectedResultIdState.value,
                        onSelectID = { selectedResultIdState.value = it },
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        }
    }

    // Footer buttons
    FloatingModalButtons(
        modifier = Modifier.align(Alignment.BottomEnd),
    ) { buttonModifier ->
        ManualMatchFooterButtons(
            onCancel,
            selectedResult,
            info,
            seasonOverrideState,
            episodeOverrideState,
            onSelect,
            selectedResultIdState,
            buttonModifier,
        )
    }
}

// Small helpers that set semantics on the override and media-kind controls, and the content
// lambda of the plain text field, which shows the placeholder while the value is empty and
// then the supplied inner content.

private fun overrideFieldDescription(label: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = label
}

@Composable
private fun PlainTextFieldContent(
    value: String,
    colors: MacPalette,
    placeholder: String,
    style: TextStyle,
    inner: @Composable () -> Unit,
) = Box(contentAlignment = Alignment.CenterStart) {
    // The placeholder shows only while the value is empty, so the first typed character removes
    // it.
    if (value.isEmpty()) {
        Text(
            text = placeholder,
            color = HubSheetColors.placeholder(colors),
            maxLines = 1,
            style = style,
        )
    }
    // Drawn after the placeholder so the inner content sits above it in the Box; both share the
    // start-aligned, vertically centred position.
    inner()
}

private fun mediaKindSelectedSemantics(
    isSelected: Boolean,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.selected = isSelected
}
