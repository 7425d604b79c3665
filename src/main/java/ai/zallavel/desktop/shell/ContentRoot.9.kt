package ai.zallavel.desktop.shell

import ai.zallavel.desktop.components.MainWindowEventBanner
import ai.zallavel.desktop.components.macShadow
import ai.zallavel.desktop.hub.liquidGlass
import ai.zallavel.desktop.theme.HubColors
import ai.zallavel.desktop.theme.HubTokens
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * [names] goes into the message as already-joined text. Re-run Setup clears the banner and sets
 * onboardingCompleted to false, sending the user back through onboarding.
 */
@Composable
private fun UnreachableServersBanner(names: String, banners: MainWindowBanners, model: ShellModel, accessory: @Composable () -> Unit) {
    // Every action clears the unreachable-servers list so the banner goes away.
    MainWindowEventBanner(
        glyph = MacGlyphs.wifiExclamation,
        title = "Media Servers Unreachable",
        message = "Couldn't reach $names. Update their addresses in Integrations.",
        primaryLabel = "Open Integrations",
        primaryAction = {
            banners.unreachableServerNames = null
            model.openSettings(SettingsCategory.Integrations)
        },
        secondaryLabel = "Continue Offline",
        secondaryAction = {
            banners.unreachableServerNames = null
        },
        tertiaryLabel = "Re-run Setup",
        tertiaryAction = {
            banners.unreachableServerNames = null
            model.onboardingCompleted = false
        },
        isLight = true,
        accessory = accessory,
    )
}

/**
 * Integer division truncates toward zero: 7 gives 3 and -7 gives -3.
 */
private fun halve(element: Int): Int = element / 2

/**
 * Content of the notice card: shows the notice at [shown] on a glass surface, with a stepper when more than one
 * notice is queued. The stepper callbacks write the new position into [index].
 */
@Composable
private fun AnimatedVisibilityScope.NoticeContent(
    notices: List<Pair<String, @Composable (stepper: (@Composable () -> Unit)?) -> Unit>>,
    shown: Int,
    shape: RoundedCornerShape,
    colors: MacPalette,
    index: MutableIntState,
) {
    // An out-of-range or negative position, or an empty list, draws nothing instead of throwing.
    val (key, notice) = notices.getOrNull(shown) ?: return
    // Floating card: shadow plus the shared liquid-glass surface.
    val surface = Modifier
        .padding(start = MacTokens.Spacing.base, end = MacTokens.Spacing.base, bottom = MacTokens.Window.noticeBottomInset)
        .widthIn(max = MacTokens.Window.noticeMaxWidth)
        .width(IntrinsicSize.Max)
        .macShadow(HubColors.scrim(0.2f), HubTokens.Shadow.floatingBarRadius, HubTokens.Shadow.floatingBarY, shape, clip = true)
        .liquidGlass(
            colors = colors,
            shape = shape,
        )
        .let {
            // Dark mode adds the elevated card background; light mode keeps the plain glass.
            if (colors.isLight) it else it.background(colors.cardBackgroundElevated, shape)
        }
    // The surface modifier's padding sits outside the shadow and glass, so the inset stays
    // transparent.
    Box(surface, Alignment.TopStart) {
        // Stepper only for multi-notice stacks; a single notice gets none.
        val stepper: (@Composable () -> Unit)? =
            if (notices.size > 1)
                {
                    {
                        // The stepper gets a 1-based position, so the third of three notices
                        // passes 3 and 3. Back and forward clamp to 0 and size - 1 rather than
                        // wrapping, so pressing back on the first notice writes 0 again.
                        NoticeStepper(shown + 1, notices.size, { index.intValue = (shown - 1).coerceAtLeast(0) }, { index.intValue = (shown + 1).coerceAtMost(notices.size - 1) })
                    }
                }
            else null

        // Key the notice by its id so switching notices starts a fresh composition.
        key(key) { notice(stepper) }
    }
}
