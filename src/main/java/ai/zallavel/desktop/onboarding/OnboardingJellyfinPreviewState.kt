package ai.zallavel.desktop.onboarding

import ai.zallavel.core.media.JellyfinConfig
import ai.zallavel.core.media.jellyfin.JellyfinConnection
import ai.zallavel.core.media.jellyfin.JellyfinItem
import ai.zallavel.core.media.jellyfin.JellyfinSignInResult
import androidx.compose.runtime.MutableState

/**
 * Preview hook: `ORGO_PREVIEW_JELLYFIN_STATE` stages a Jellyfin form state
 * (error, signed in, or missing shows) without a server round-trip.
 * A no-op unless the variable is set.
 */
internal fun applyJellyfinPreviewState(
    address: MutableState<String>,
    userName: MutableState<String>,
    phase: MutableState<FormPhase>,
    showsMissing: MutableState<Boolean>,
    activation: MutableState<Activation>,
) {
    // Any other value, or none at all, matches no branch, so the form keeps whatever state it
    // already had.
    when (System.getenv("ORGO_PREVIEW_JELLYFIN_STATE")) {
        "signedin" -> {
            // A fixed connection with three library names stands in for a real sign-in result.
            phase.value = FormPhase.SignedIn(
                JellyfinSignInResult(
                    JellyfinConnection(
                        JellyfinConfig("preview", "Living Room", "http://192.168.1.10:8096"),
                        "preview",
                        "admin",
                    ),
                    listOf("Movies", "TV Shows", "Anime"),
                    JellyfinItem("preview", "Preview", null),
                ),
            )
            // The signed-in phase is paired with Active so the preview shows the step as
            // activated, not just signed in.
            activation.value = Activation.Active
        }
        "error" -> {
            // Address and user name are filled in so the failure message shows beside a completed
            // form.
            address.value = "http://192.168.1.10:8096"
            userName.value = "admin"
            phase.value = FormPhase.Failed("Jellyfin did not accept that name and password")
        }
        // The account-without-shows note is form-local, so the preview has
        // to drive it through the state seam.
        "missing" -> showsMissing.value = true
    }
}
