package ai.zallavel.desktop.shell

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.LocalReduceMotion
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

@Composable
private fun ShellSheets(
    model: ShellModel,
    slots: ShellSlots,
) {
    val reduce = LocalReduceMotion.current
    val sheet = model.sheet
    AnimatedVisibility(
        visible = sheet != null,
        enter = fadeIn(tween(MacTokens.Motion.duration(200, reduce))),
        exit = fadeOut(tween(MacTokens.Motion.duration(200, reduce))),
    ) {
        // AnimatedVisibility still composes its content during the fade-out, when sheet is already
        // null, so the check is needed there as well as for the smart cast.
        if (sheet != null) {
            when (sheet) {
                is ShellSheet.Keyboard -> {
                    KeyboardReminderSheet(
                        onShow = {
                            model.close()
                            slots.onOpenInputMonitoring()
                        },
                        onDismiss = { model.close() },
                        onOpenSystemSettings = { model.close() },
                        modifier =
                            Modifier.semantics {
                                shellSheetLabel(MainWindowBanners.KEYBOARD_SHEET_TITLE, this)
                            },
                    )
                }

                is ShellSheet.Permissions -> {
                    PermissionsSheet(
                        micGranted = sheet.micGranted,
                        accessibilityGranted = sheet.accessibilityGranted,
                        inputMonitoringGranted = sheet.inputMonitoringGranted,
                        notificationsGranted = sheet.notificationsGranted,
                        notificationsDenied = sheet.notificationsDenied,
                        launchAtLogin = sheet.launchAtLogin,
                        onAllowMic = {
                            model.close()
                            slots.onRequestMic()
                        },
                        onAllowAccessibility = {
                            model.close()
                            slots.onRequestAccessibility()
                        },
                        onAllowInputMonitoring = {
                            model.close()
                            slots.onAllowInputMonitoring()
                        },
                        onAllowNotifications = {
                            model.close()
                            slots.onAllowNotifications()
                        },
                        onOpenLoginItemsSettings = {
                            model.close()
                            slots.onOpenLoginItemsSettings()
                        },
                        onDismiss = { model.close() },
                        notificationsSystemGranted = sheet.notificationsSystemGranted,
                        modifier =
                            Modifier.semantics {
                                shellSheetLabel(MainWindowBanners.PERMISSIONS_SHEET_TITLE, this)
                            },
                    )
                }

                is ShellSheet.Shortcuts -> {
                    ShortcutsSheet(
                        rows = sheet.rows,
                        onEditBindings = {
                            model.close()
                            slots.onOpenShortcutsSettings()
                        },
                        onDismiss = { model.close() },
                        modifier =
                            Modifier.semantics {
                                shellSheetLabel(MainWindowBanners.SHORTCUTS_SHEET_TITLE, this)
                            },
                    )
                }

                // IOSSetup is matched by equality rather than with is, unlike the other sheet
                // kinds.
                ShellSheet.IOSSetup -> {
                    IOSSetupPromptSheet(
                        onDismiss = { model.close() },
                        modifier =
                            Modifier.semantics {
                                shellSheetLabel(MainWindowBanners.IOS_SETUP_SHEET_TITLE, this)
                            },
                    )
                }
            }
        }
    }
}

/** Dismiss the sheet and stamp the close for its kind. */
private fun ShellModel.close() {
    when (sheet) {
        is ShellSheet.Keyboard -> {
            keyboardReminderDismissedAt = System.currentTimeMillis()
        }

        is ShellSheet.Permissions -> {
            permissionsSheetDismissedAt = System.currentTimeMillis()
            // Permissions is the only kind that also counts dismissals, on top of the timestamp.
            stampPermissionsDismissedCount()
        }

        ShellSheet.IOSSetup -> {
            iosSetupPromptEndedAt = System.currentTimeMillis()
        }

        // Informational dismiss, no consequence to stamp.
        is ShellSheet.Shortcuts, null -> { }
    }
    // Clearing must come after the when, which reads sheet to pick the stamp; cleared first, every
    // close would take the null branch and stamp nothing.
    sheet = null
}
