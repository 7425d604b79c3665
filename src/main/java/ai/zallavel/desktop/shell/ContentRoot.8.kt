package ai.zallavel.desktop.shell

import ai.zallavel.desktop.components.LibrarySyncProtectionBanner
import ai.zallavel.desktop.components.MainWindowEventBanner
import ai.zallavel.desktop.components.OrgoInlineErrorRow
import ai.zallavel.desktop.components.RequestsFromIOSBanner
import ai.zallavel.desktop.theme.MacGlyphs
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/* -------------------------------------------------------------------------- */
/* Main-window event banners                                                  */
/* -------------------------------------------------------------------------- */

// Shows at most one notice at a time, in priority order, each with a trailing
// accessory that hides or shows the notice toast.
@Composable
private fun MainWindowNoticeToast(
    isAuthenticated: Boolean,
    noticesHidden: Boolean,
    librarySync: LibrarySyncProtection,
    banners: MainWindowBanners,
    model: ShellModel,
    modifier: Modifier = Modifier,
) {
    // Remembered ahead of the early returns and keyed on noticesHidden, so the icon, label and
    // toggle target flip together whenever the hidden state changes.
    val hideAccessory: @Composable () -> Unit = remember(noticesHidden, model) {
        {
            OrgoGlassIconButton(
                iconName = if (noticesHidden) MacGlyphs.eye else MacGlyphs.eyeSlash,
                contentDescription = if (noticesHidden) "Show Notices" else "Hide Notices",
                onClick = { model.setMainWindowNoticeToastHidden(!noticesHidden) },
                size = 28.dp,
                tint = OrgoTheme.colors.textMuted,
            )
        }
    }
    // Signed-out users see no notices, whatever banners holds.
    if (!isAuthenticated) return

    // While reviewing, the library sync notice shows even if dismissed. A dismissed notice stays
    // hidden only while protecting a pending removal.
    val librarySyncActive = librarySync.isReviewing ||
        (librarySync.protectsPendingRemoval && !librarySync.isDismissed)
    val actionFailure = banners.actionFailure
    val removalFailure = banners.removalFailure
    val iosRequests = banners.iosRequests
    val suggestsHouseholdInvites = banners.suggestsHouseholdInvites
    val planUnconfirmed = banners.planUnconfirmed
    val hasVisibleNotice = librarySyncActive ||
        actionFailure != null ||
        removalFailure != null ||
        iosRequests != null ||
        suggestsHouseholdInvites ||
        planUnconfirmed

    // Without a notice, no Box is laid out, so no empty 560×224 area is left in the window.
    if (!hasVisibleNotice) return

    // Width and height are capped and content is pinned bottom-end, so taller stacks scroll inside
    // this box.
    Box(
        modifier = modifier.widthIn(max = 560.dp).sizeIn(maxHeight = 224.dp),
        contentAlignment = Alignment.BottomEnd,
    ) {
        TopClippedScrollableColumn(
            contentPadding = PaddingValues(horizontal = Shell.s04, vertical = Shell.s02),
            verticalArrangement = Arrangement.spacedBy(Shell.s02),
        ) {
            // Only the first true branch renders, so notices queue in priority order. For example,
            // with both an action failure and iOS requests set, only the failure shows until it is
            // cleared.
            when {
                librarySyncActive -> MainWindowNoticeToastLibrarySync(
                    librarySync = librarySync,
                    model = model,
                    accessory = hideAccessory,
                )
                actionFailure != null -> MainWindowNoticeToastFailure(
                    failure = actionFailure,
                    banners = banners,
                    accessory = hideAccessory,
                )
                removalFailure != null -> MainWindowNoticeToastRemovalFailure(
                    failure = removalFailure,
                    banners = banners,
                    accessory = hideAccessory,
                )
                iosRequests != null -> MainWindowNoticeToastIosRequests(
                    requests = iosRequests,
                    banners = banners,
                    accessory = hideAccessory,
                )
                suggestsHouseholdInvites -> MainWindowNoticeToastHouseholdInvites(
                    banners = banners,
                    model = model,
                    accessory = hideAccessory,
                )
                planUnconfirmed -> MainWindowNoticeToastPlanUnconfirmed(
                    banners = banners,
                    accessory = hideAccessory,
                )
            }
        }
    }
}
