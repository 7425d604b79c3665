package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.ManualMatchInfo
import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.onboarding.OnboardingSpinner
import ai.zallavel.desktop.theme.HubSheetGlyphs
import ai.zallavel.desktop.theme.HubSheetTokens
import ai.zallavel.desktop.theme.HubSheetType
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow

// Body of the manual match sheet: the title and file name, the search field,
// the media kind picker, the season and episode overrides, and the area that
// shows search progress or the results, with the footer buttons on top.
@Composable
private fun BoxScope.ManualMatchSheetContent(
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
    onSelect: (TMDBSearchResult, ManualMatchInfo) -> Unit,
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
                    selected = mediaKindState.value,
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
                        label = "S",
                        value = seasonOverrideState.value,
                        onValueChange = { seasonOverrideState.value = it },
                        placeholder = "Season number override",
                    )

                    OverrideField(
                        label = "E",
                        value = episodeOverrideState.value,
                        onValueChange = { episodeOverrideState.value = it },
                        placeholder = "Episode number override",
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
