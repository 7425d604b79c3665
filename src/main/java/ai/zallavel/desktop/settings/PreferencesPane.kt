package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.AppDisplayMode
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.components.OrgoStepper
import ai.zallavel.desktop.components.SettingsCard
import ai.zallavel.desktop.components.SettingsNote
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics

/** Retention window (days) the consent copy promises for the analytics file-name mapping. */
public const val FILE_NAME_RETENTION_DAYS: Int = 60

private const val HOURS = 24
private const val NOON = 12
/**
 * The stepper range runs one hour past each end of the day (-1..24) so stepping down from 0 or up
 * from 23 is possible. onValueChange then wraps these extra values, so only 0..23 is ever stored.
 */
private const val BEFORE_MIDNIGHT = -1
private const val AFTER_MIDNIGHT = HOURS

/** The Preferences settings content. */
@Composable
public fun PreferencesPane(
    store: SettingsStore,
    seams: SettingsSeams,
    /** Card shown first in the pane. */
    planCard: @Composable () -> Unit,
) {
    // A new object on every store revision re-keys every `values.x` read, so each control
    // re-renders when its backing setting changes.
    val revision by store.revision.collectAsState()
    // Every control below reads from values, never from store, and writes go straight to store. A
    // write bumps the revision, which rebuilds values on the next composition.
    val values = remember(revision) { PreferencesValues(store) }
    val colors = Mac.colors
    // Keyed on Unit, so this runs once each time the pane enters composition, not on every store
    // revision. Toggling demo mode while the pane is open goes through the toggle handler instead.
    LaunchedEffect(Unit) {
        // Re-seed the demo data when the pane appears while demo mode is on.
        if (store.isDemoMode) seams.injectDemoData()
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        // planCard is composed before any settings card, so it always sits at the top of the pane.
        planCard()
        // Notifications.
        SettingsCard(inset = MacTokens.Settings.cardInset) {
            SettingsCardTitle("Notifications", glyph = MacGlyphs.bell)
            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
                SettingsBlock {
                    OrgoToggleRow(
                        label = { Text("Enable notifications", color = colors.primaryText, style = MacType.bodyMedium) },
                        checked = values.notificationsEnabled,
                        onCheckedChange = { store.notificationsEnabled = it },
                    )
                    SettingsNote("Get alerts when files are renamed or if an issue needs your attention.")
                }
                // Hiding these controls does not change notifyOnSuccess, notifyOnFailure or the
                // other sub-settings. They keep their stored values while notifications are off.
                AnimatedVisibility(
                    visible = values.notificationsEnabled,
                    enter = fadeIn() + expandVertically(),
                    exit = fadeOut() + shrinkVertically(),
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
                        InsetDivider(indent = MacTokens.Spacing.xs)
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("Notify me when:", color = colors.primaryText, style = MacType.bodyMedium)
                            Spacer(Modifier.weight(1f))
                            Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm), verticalAlignment = Alignment.Top) {
                                // Each chip writes its own store flag, so any combination of
                                // success, failure and auto-rename alerts can be on, including
                                // none.
                                OrgoCheckboxChip("Success", values.notifyOnSuccess, { store.notifyOnSuccess = it })
                                OrgoCheckboxChip("Failure", values.notifyOnFailure, { store.notifyOnFailure = it })
                                OrgoCheckboxChip("Auto-renames", values.notifyOnAutoProcessing, { store.notifyOnAutoProcessing = it })
                            }
                        }
                        // Household member notifications — only shown when the household has 2+ members.
                        if (seams.householdMemberCount > 1) {
                            // The household count and Plex connection are read directly from
                            // seams, not from values. These rows therefore re-evaluate on
                            // recomposition, not on store revisions.
                            InsetDivider(indent = MacTokens.Spacing.xs)
                            SettingsBlock {
                                OrgoToggleRow(
                                    label = { Text("Household member activity", color = colors.primaryText, style = MacType.bodyMedium) },
                                    checked = values.notifyOnHouseholdMemberItems,
                                    onCheckedChange = { store.notifyOnHouseholdMemberItems = it },
                                )
                                SettingsNote("Get alerts for items other household members add.")
                            }
                        }
                        // Plex-gated Daily Highlight toggle.
                        if (seams.plexConnected) {
                            InsetDivider(indent = MacTokens.Spacing.xs)
                            SettingsBlock {
                                // The opt-out flag is always the inverse of the new toggle value.
                                // Turning the toggle back on clears an earlier opt-out. The start
                                // or stop call runs inside the click handler, not on a later
                                // recomposition.
                                OrgoToggleRow(
                                    label = { Text("Daily highlight", color = colors.primaryText, style = MacType.bodyMedium) },
                                    checked = values.dailyHighlightEnabled,
                                    onCheckedChange = {
                                        store.dailyHighlightEnabled = it
                                        // Record the user's explicit choice.
                                        store.dailyHighlightUserOptedOut = !it
                                        // Start or stop the daily highlight right away.
                                        if (it) seams.startDailyHighlight() else seams.stopDailyHighlight()
                                    },
                                )
                                SettingsNote("An AI summary of the day's new media, sent once a day.")
                            }
                            // The "Send at" hour picker, shown only while the daily highlight is on.
                            if (values.dailyHighlightEnabled) {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text("Send at", color = colors.secondaryText, style = MacType.body)
                                    // The value comes from the stored hour, which is always 0..23
                                    // after the wrap. The edge options -1 and 24 are only
                                    // reachable by stepping past the ends.
                                    OrgoStepper(
                                        range = (BEFORE_MIDNIGHT..AFTER_MIDNIGHT),
                                        value = values.dailyHighlightHour,
                                        onValueChange = { v ->
                                            // Wrap: -1 -> 23 and 24 -> 0.
                                            val w = ((v % HOURS) + HOURS) % HOURS
                                            store.dailyHighlightHour = w
                                            // The picker only sets the hour; the minute stays at 0.
                                            store.dailyHighlightMinute = 0
                                        },
                                        format = ::format12Hour,
                                        label = "hour",
                                        decrementLabel = "Previous hour",
                                        incrementLabel = "Next hour",
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // Appearance.
        SettingsCard(inset = MacTokens.Settings.cardInset) {
            SettingsCardTitle("Appearance", glyph = MacGlyphs.paintpalette)
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
                horizontalAlignment = Alignment.Start,
            ) {
                // Color mode heading and theme picker.
                Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
                    Text(
                        text = "Color mode",
                        color = colors.primaryText,
                        style = MacType.bodySemibold,
                        modifier = Modifier.padding(top = MacTokens.Spacing.lg - MacTokens.Spacing.md),
                    )
                    // The theme is read from values and written straight to the store, like every
                    // other control in this pane.
                    ThemePicker(values.appTheme, { store.appTheme = it }, modifier = Modifier.padding(bottom = MacTokens.Spacing.xs))
                }
                InsetDivider(indent = MacTokens.Spacing.sm)
                // Text labels beside the toolbar icons.
                SettingsBlock {
                    OrgoToggleRow(
                        label = "Show toolbar labels",
                        checked = values.showLabelsInToolbar,
                        onCheckedChange = { store.showLabelsInToolbar = it },
                    )
                    SettingsNote("Show text labels beside the toolbar icons in the main window.")
                }
            }
        }

        // Application Behavior.
        SettingsCard(inset = MacTokens.Settings.cardInset) {
            SettingsCardTitle("Application Behavior", glyph = MacGlyphs.macwindow)
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
                horizontalAlignment = Alignment.Start,
            ) {
                // Launch at login; this block carries the settings tour's LaunchAtLogin anchor.
                SettingsBlock(modifier = Modifier.tourTarget(SettingsTourTarget.LaunchAtLogin)) {
                    OrgoToggleRow(
                        label = "Launch ZallaVel at login",
                        checked = values.launchAtLogin,
                        onCheckedChange = { store.launchAtLogin = it },
                    )
                    SettingsNote("Start the app automatically when you log into your PC.")
                }
                InsetDivider(indent = MacTokens.Spacing.sm)
                // Display mode: Standard or Tray Only.
                SettingsBlock {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Display mode", color = colors.primaryText, style = MacType.bodySemibold)
                        Spacer(Modifier.weight(1f))
                        val displayModes =
                            listOf(AppDisplayMode.STANDARD to "Standard", AppDisplayMode.MENU_BAR to "Tray Only")
                        // If the stored mode matches neither listed option, the title falls back
                        // to orEmpty's result and no segment is selected.
                        val displayTitle = displayModes.firstOrNull { it.first == values.appDisplayMode }?.second.orEmpty()
                        CapsuleSegmentedPicker(
                            options = displayModes,
                            selected = values.appDisplayMode,
                            onSelect = { store.appDisplayMode = it },
                            modifier =
                                Modifier.semantics(mergeDescendants = false) {
                                    // Marking the picker as one traversal group keeps its segments
                                    // together in screen-reader order. mergeDescendants = false
                                    // leaves each segment separately focusable.
                                    isTraversalGroup = true
                                    contentDescription = "Display mode: $displayTitle"
                                },
                            horizontalPadding = MacTokens.Dimension.none,
                        )
                    }
                    SettingsNote("Standard shows a taskbar icon and a tray icon. Tray Only hides the taskbar icon.")
                }
            }
        }

        // Privacy (usage analytics consent).
        SettingsCard(inset = MacTokens.Settings.cardInset) {
            SettingsCardTitle("Privacy", glyph = MacGlyphs.handRaised)
            SettingsBlock {
                OrgoToggleRow(
                    label = "Share usage analytics",
                    checked = values.analyticsEnabled,
                    onCheckedChange = { store.analyticsEnabled = it },
                )
                // The retention period comes from FILE_NAME_RETENTION_DAYS.
                SettingsNote(
                    "Sends app version, platform and file counts. While on, our server keeps the file names it " +
                        "identifies for $FILE_NAME_RETENTION_DAYS days to check renames. Your media files never leave this PC.",
                )
            }
        }

        // Settings Sync.
        SettingsCard(inset = MacTokens.Settings.cardInset) {
            SettingsCardTitle("Settings Sync", glyph = MacGlyphs.icloud)
            SettingsBlock {
                // Signing out does not clear the stored sync flag. The toggle is only disabled and
                // shown as off, so an earlier choice shows as on again once signed in.
                val canEnable = seams.accountSignedIn
                OrgoToggleRow(
                    label = "Sync settings across PCs",
                    // The stored flag only shows as on while signed in.
                    checked = values.iCloudSyncEnabled && canEnable,
                    onCheckedChange = { store.iCloudSyncEnabled = it },
                    enabled = canEnable,
                )
                // The note text follows the same sign-in state as the toggle's enabled flag.
                SettingsNote(
                    if (canEnable) {
                        "Keeps your preferences, templates and rules the same on all your PCs. Folder paths and servers stay set per\u00A0PC."
                    } else {
                        "Sign in to your ZallaVel account at the top of Preferences to sync your settings."
                    },
                )
            }
        }

        // Demo Mode.
        SettingsCard(inset = MacTokens.Settings.cardInset) {
            SettingsCardTitle("Demo Mode", glyph = MacGlyphs.playRectangle)
            SettingsBlock {
                OrgoToggleRow(
                    label = {
                        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs)) {
                            Text("Enable demo mode", color = colors.primaryText, style = MacType.bodySemibold)
                            if (values.isDemoMode) {
                                Text("Active: sample data only", color = colors.signalOrangeText, style = MacType.callout)
                            } else {
                                Text("Off", color = colors.tertiaryText, style = MacType.callout)
                            }
                        }
                    },
                    checked = values.isDemoMode,
                    onCheckedChange = {
                        store.isDemoMode = it
                        if (it) {
                            seams.injectDemoData()
                        } else {
                            // hasDemoModeAutoDisabled is set only on this manual off path. Turning
                            // demo mode on never clears it. isDemoMode is written before the data
                            // is injected or cleared.
                            seams.clearDemoData()
                            // Record that demo mode has been turned off.
                            store.hasDemoModeAutoDisabled = true
                        }
                    },
                )
                SettingsNote("Shows sample content in Requests and Activity. Nothing real is created, changed or sent to any server.")
            }
        }
    }
}

/** 12-hour clock label for an hour of the day, e.g. "12 AM". */
public fun format12Hour(hour24: Int): String {
    // Kotlin's % keeps the sign of the dividend, so the extra HOURS and second % are needed to map
    // negatives into 0..23. For example, -1 gives ((-1 % 24) + 24) % 24 = 23, and 24 gives 0. This
    // is why the stepper's edge values read "11 PM" and "12 AM".
    val h = ((hour24 % HOURS) + HOURS) % HOURS
    val period = if (h >= NOON) "PM" else "AM"
    val h12 = h % NOON
    // Hour 0 becomes "12 AM" and hour 12 becomes "12 PM", because h12 is 0 for both. Hour 13 gives
    // 13 % 12 = 1, so "1 PM".
    val h12Display = if (h12 == 0) NOON else h12
    return "$h12Display $period"
}
