package ai.zallavel.desktop.onboarding

import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * The first onboarding page: a Plex header followed by the mandatory Plex sign-in block.
 *
 * [onAwaitingSignIn] is told whenever the sign-in block starts or stops waiting for a sign-in.
 */
@Composable
fun OnboardingPlexFirstPage(
    deps: OnboardingDeps,
    onAwaitingSignIn: (Boolean) -> Unit = {},
    defaultAction: DefaultAction? = null,
) {
    val colors = Mac.colors
    // Whether the sign-in block is still waiting for a sign-in; picks the header description.
    var awaiting by remember { mutableStateOf(true) }
    Column(
        modifier = Modifier.padding(horizontal = MacTokens.Spacing.xxl),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Until the sign-in block first reports, awaiting stays true and the longer description
        // shows.
        PageHeader(
            title = "Sign In to Plex",
            description =
                if (awaiting) {
                    "Plex Media Server installs next. Sign in now and it is linked to your Plex " +
                        "account from its first start, with nothing left to finish in the browser."
                } else {
                    "Plex Media Server installs next, linked to this account."
                },
            OnboardingTokens.descriptionMeasure,
        )
        Box(Modifier.widthIn(max = OnboardingTokens.pageCopy)) {
            // Remembered per onAwaitingSignIn so the sign-in block keeps the same callback across
            // recompositions and gets a new one only when the parent passes a different callback.
            val noteAwaiting =
                remember(onAwaitingSignIn) {
                    { isAwaiting: Boolean ->
                        awaiting = isAwaiting
                        // Local state is set first, so the header description follows the same
                        // change the parent is told about.
                        onAwaitingSignIn(isAwaiting)
                    }
                }
            // This page always passes mandatory = true.
            OnboardingPlexSignIn(
                deps = deps,
                onAwaitingSignIn = noteAwaiting,
                defaultAction = defaultAction,
                mandatory = true,
            )
        }
    }
}
