package ai.zallavel.desktop.shell

import ai.zallavel.desktop.components.LocalWindowBackdrop
import ai.zallavel.desktop.components.rememberGlassBackdrop
import ai.zallavel.desktop.theme.LocalReduceMotion
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

/** Width of the floating celebration panel. */
private val CELEBRATION_WIDTH = 520.dp

/** Layer order of the floats inside the overlay. */
private const val ONBOARDING_COVERED_Z = 0.5f
private const val SETTINGS_Z = 1f
private const val ONBOARDING_Z = 2f
private const val SHEETS_Z = 3f

/**
 * Root of the shell's composable tree. A [GlassBackdrop] is remembered here and
 * provided through [LocalWindowBackdrop] to everything below it.
 */
@Composable
fun ContentRoot(model: ShellModel, slots: ShellSlots, modifier: Modifier = Modifier) {
    val reduce = LocalReduceMotion.current
    val colors = Mac.colors
    // Vertical offset of the notice toast, in pixels.
    val rise = with(LocalDensity.current) { MacTokens.Spacing.base.roundToPx() }
    val windowBackdrop = rememberGlassBackdrop()
    // The provider wraps both the main slot and the toast, so both read one backdrop instance.
    CompositionLocalProvider(LocalWindowBackdrop provides windowBackdrop) {
        Box(modifier.fillMaxSize()) {
            slots.main()
            // Declared after the main slot so the Box draws it on top.
            MainWindowNoticeToast(
                model,
                Modifier.align(Alignment.TopCenter).offset { IntOffset(0, rise) },
            )
        }
    }
}

/** Main-window banner stack; one notice is shown at a time and the accessory cycles through them. */
@Composable
private fun MainWindowNoticeToast(model: ShellModel, modifier: Modifier = Modifier) {
    val banners = model.banners
    val sync = model.librarySync
    // Ordered main-window banner entries; each takes the shared [accessory] as its trailing widget.
    val notices = buildList<Pair<String, @Composable (@Composable () -> Unit) -> Unit>> {
            if (sync.shouldShow) add("librarySync" to { accessory ->
                val owned = model.runtime.ownedSyncDelegates(sync.delegates)
                NoticeBanner(
                    text = sync.result(owned),
                    kind = NoticeBanner.Kind.INFO,
                    onDismiss = null,
                    delegates = owned.takeIf { it.isNotEmpty() },
                    trailing = accessory,
                    closeLabel = "Dismiss library sync",
                )
            })
            banners.actionFailure?.let { failure -> add("actionFailure" to { accessory ->
                NoticeBanner(
                    text = failure,
                    kind = NoticeBanner.Kind.ERROR,
                    onDismiss = banners::dismissActionFailure,
                    claimMain = true,
                    trailing = accessory,
                    closeLabel = "Dismiss action failure",
                )
            }) }
            banners.removalFailure?.let { failure -> add("removalFailure" to { accessory ->
                NoticeBanner(
                    text = failure,
                    kind = NoticeBanner.Kind.ERROR,
                    onDismiss = banners::dismissRemovalFailure,
                    claimMain = true,
                    trailing = accessory,
                    evidence = "keepRemoveRetainedFailure",
                    closeLabel = "Dismiss failure notice",
                )
            }) }
            banners.iosRequests?.let { requests -> add("iosRequests" to { accessory ->
                NoticeBanner(
                    text = requests.noticeText,
                    kind = NoticeBanner.Kind.INFO,
                    modifier = Modifier.testTag("notice.iosRequests"),
                    onDismiss = null,
                    trailing = accessory,
                    evidence = "iosRequests:${requests.text}:${requests.waits}",
                    closeLabel = "Dismiss request notice",
                )
            }) }
            if (banners.suggestsHouseholdInvites) add("household" to { accessory ->
                NoticeBanner(
                    text = "Your library overlaps another household — share with them?",
                    kind = NoticeBanner.Kind.INFO,
                    onDismiss = null,
                    trailing = accessory,
                    closeLabel = "Dismiss household suggestion",
                )
            })
            if (banners.planUnconfirmed) add("planUnconfirmed" to { accessory ->
                NoticeBanner(text = healthPlanUnconfirmedNote(), kind = NoticeBanner.Kind.INFO, onDismiss = null, trailing = accessory, closeLabel = "Dismiss plan note")
            })
            banners.unreachableServerNames?.let { names -> add("unreachable" to { accessory ->
                NoticeBanner(
                    text = unreachableServersNote(names),
                    kind = NoticeBanner.Kind.WARNING,
                    modifier = Modifier.testTag("notice.unreachable"),
                    onDismiss = null,
                    trailing = accessory,
                    closeLabel = "Dismiss unreachable note",
                )
            }) }
    }
    val reduce = LocalReduceMotion.current
    val colors = Mac.colors
    // Index of the notice in front, clamped to the current stack.
    var index by remember { mutableIntStateOf(0) }
    // The upper bound is floored at 0 because with no notices it would be -1, and coerceIn throws
    // when the range is empty. A stale index is only clamped, never reset: with index 2 and a
    // stack that drops from 3 to 2 notices, shown is 1.
    val shown = index.coerceIn(0, (notices.size - 1).coerceAtLeast(0))
    val shape = RoundedCornerShape(MacTokens.Corner.md)
    AnimatedVisibility(
        visible = notices.isNotEmpty(),
        modifier = modifier,
        enter = fadeIn(tween(MacTokens.Motion.duration(250, reduce))) + slideInVertically(tween(MacTokens.Motion.duration(250, reduce))) { -it / 2 },
        exit = fadeOut(tween(MacTokens.Motion.duration(200, reduce))),
    ) {
        val (id, content) = notices[shown]
        // Keying by id gives each notice its own composition, so remembered state in one banner is
        // not reused by the next one cycled in.
        key(id) {
            Column(
                Modifier.clip(shape)
                    .border(1.dp, colors.separator.copy(alpha = 0.35f), shape)
                    .background(colors.surfacePrimary),
            ) {
                // Every banner gets this same accessory, which receives the count and the front
                // position and writes the picked position back to index.
                content { MainWindowNoticeToastAccessory(notices.size, shown) { index = it } }
            }
        }
    }
}
