package ai.zallavel.desktop.onboarding

import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.core.media.MediaServerKind
import ai.zallavel.desktop.components.scrollFade
import ai.zallavel.desktop.settings.CapsuleSegmentedPicker
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

// Media server onboarding page: a header, the server picker, and the Plex sign-in or
// Jellyfin form for the chosen server.
@Composable
internal fun OnboardingMediaServerPage(
    deps: OnboardingDeps,
    onAwaitingSignIn: (Boolean) -> Unit = {},
    /** Footer action passed on to the Plex sign-in and the Jellyfin form; may be `null`. */
    defaultAction: DefaultAction? = null,
    /** Called when Plex sign-in completes. */
    onPlexSignedIn: () -> Unit = {},
) {
    val colors = Mac.colors
    val media = deps.media
    // Initialise on the saved server kind; without one, default to Plex.
    // A preview env override forces the Jellyfin state.
    var choice by
        remember {
            // Keyed to nothing, so this runs once per composition. Later changes to the saved
            // server do not reset the choice; only the picker does. Any value of the variable,
            // present at all, selects Jellyfin.
            mutableStateOf(
                when (System.getenv("ORGO_PREVIEW_JELLYFIN_STATE") != null) {
                    true -> MediaServerKind.JELLYFIN
                    // The saved kind may be null (nothing saved yet), hence the Plex fallback.
                    false -> media.activeServer.current.kind ?: MediaServerKind.PLEX
                },
            )
        }

    Column(
        modifier = Modifier.padding(horizontal = MacTokens.Spacing.xxl),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Both `when` blocks on `choice` must be exhaustive. A new `MediaServerKind` needs a
        // spacing here and a branch below.
        PageHeader(
            title = "Your Media Server",
            description =
                "ZallaVel checks your media server for what you already have and opens " +
                    "titles there to watch. Which one do you use?",
            descriptionMeasure = OnboardingTokens.descriptionMeasure,
            // The gap between the description and the picker depends on the chosen server.
            descriptionToAccessory =
                when (choice) {
                    MediaServerKind.JELLYFIN -> MacTokens.Spacing.md
                    MediaServerKind.PLEX -> MacTokens.Spacing.base
                },
        )

        // Segmented chooser between Plex and Jellyfin.
        CapsuleSegmentedPicker(
            options =
                listOf(
                    MediaServerKind.PLEX to MediaServerKind.PLEX.displayName,
                    MediaServerKind.JELLYFIN to MediaServerKind.JELLYFIN.displayName,
                ),
            selected = choice,
            onSelect = { choice = it },
            modifier = Modifier.padding(bottom = MacTokens.Spacing.base),
            width = OnboardingTokens.pageButton,
            verticalPadding = MacTokens.Dimension.none,
            textStyle = OnboardingType.bodySemibold,
        )

        // Scrollable area for the sign-in flows, faded at its scroll edges.
        val scroll = rememberScrollState()
        // The fade wraps the scrolling box and reads the same `scroll` state, so the edge fades
        // follow the inner scroll position.
        Box(modifier = Modifier.scrollFade(scroll)) {
            Box(
                modifier =
                    Modifier.fillMaxWidth()
                        .verticalScroll(scroll)
                        // Bottom clearance below the last form control.
                        .padding(bottom = MacTokens.Spacing.sm),
                contentAlignment = Alignment.TopCenter,
            ) {
                // Caps the form at the copy width. `TopCenter` above centres it when the page is
                // wider.
                Box(modifier = Modifier.widthIn(max = OnboardingTokens.pageCopy)) {
                    when (choice) {
                        // Picking Plex while Jellyfin is the saved server shows only the Settings
                        // pointer, so Plex sign-in is never offered over a saved Jellyfin server.
                        MediaServerKind.PLEX ->
                            if (media.activeServer.current is ActiveMediaServer.Jellyfin) {
                                // Jellyfin is the saved server; point to Settings instead of
                                // showing the Plex sign-in.
                                Text(
                                    text =
                                        "Jellyfin is your household’s media server. To go " +
                                            "back to Plex, use Settings → Integrations.",
                                    color = colors.ink(0.75f),
                                    textAlign = TextAlign.Center,
                                    style = OnboardingType.body,
                                )
                            } else {
                                OnboardingPlexSignIn(
                                    deps = deps,
                                    onAwaitingSignIn = onAwaitingSignIn,
                                    defaultAction = defaultAction,
                                    onPlexSignedIn = onPlexSignedIn,
                                )
                            }
                        // Unlike Plex, the Jellyfin form is shown whatever server is saved. It
                        // takes no sign-in callback.
                        MediaServerKind.JELLYFIN ->
                            OnboardingJellyfinForm(deps, onAwaitingSignIn, defaultAction)
                    }
                }
            }
        }
    }
}
