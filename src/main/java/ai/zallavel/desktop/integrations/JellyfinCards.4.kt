package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.JellyfinConfig
import ai.zallavel.core.media.jellyfin.JellyfinLibraryService
import ai.zallavel.core.media.jellyfin.JellyfinLinkState
import ai.zallavel.desktop.theme.Mac
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

@Composable
internal fun JellyfinInUseCardContent(
    media: MediaServices,
    config: JellyfinConfig,
    userName: String?,
    isOwner: Boolean,
    link: JellyfinLinkState,
    check: JellyfinSettingsCheck,
    library: JellyfinLibraryService.Status,
    onRecheck: () -> Unit,
    onSignInAgain: () -> Unit,
) {
    // Used when the config has no server name.
    val serverName = config.serverName ?: "Jellyfin"
    val host = jellyfinHostLabel(config.baseUrl)
    IntegrationCard {
        inUseCardBody(isOwner, serverName, userName, host, link, onSignInAgain, onRecheck, check, library, media, config)
    }
}

/** "Your library", plus the local time it was read when the last read succeeded. */
private fun libraryLabel(status: JellyfinLibraryService.Status): String {
    val at = status.indexedAt
    // If the latest read failed, the time is hidden even when an earlier read left one, so it is
    // never presented as current.
    if (at == null || status.failure != null) return "Your library"
    // The time is shown as a short localized clock time in the machine's own time zone.
    val time = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withZone(ZoneId.systemDefault()).format(at)
    return "Your library · read at $time"
}

/**
 * Whether Jellyfin leaves the media folders untouched: still checking, checked
 * (read-only, no libraries, or may write), or the check failed.
 */
@Composable
fun JellyfinReadOnlyRow(
    check: JellyfinSettingsCheck,
    onRecheck: () -> Unit,
) {
    val colors = Mac.colors
    // Checking and read-only use the filled style, an empty or possibly writing setup warns, and a
    // failed check shows as an error.
    val (style, label, detail) = when (check) {
        JellyfinSettingsCheck.Checking -> Triple(
            IntegrationContentRowStyle.Filled,
            "Checking Jellyfin’s library settings",
            null,
        )
        is JellyfinSettingsCheck.Done -> when {
            // This is tested before the empty case, so a report that counts as read-only takes
            // this branch even with no libraries.
            check.report.isReadOnly -> Triple(
                IntegrationContentRowStyle.Filled,
                "Jellyfin leaves your media folders as they are",
                "All ${check.report.libraries.size} ${if (check.report.libraries.size == 1) "library is" else "libraries are"} read-only",
            )
            check.report.libraries.isEmpty() -> Triple(
                IntegrationContentRowStyle.Warning,
                "Jellyfin has no libraries to check",
                null,
            )
            else -> Triple(
                IntegrationContentRowStyle.Warning,
                "Jellyfin may write files beside your media",
                check.report.summary,
            )
        }
        is JellyfinSettingsCheck.Failed -> Triple(
            IntegrationContentRowStyle.Error,
            "Could not check the library settings",
            check.message,
        )
    }
    IntegrationContentRow(
        style = style,
    ) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Text(label, color = colors.text, fontFamily = Mac.screenTextStyle, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            if (detail != null) Text(
                detail,
                color = colors.comment,
                fontFamily = Mac.screenTextStyle,
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 2.dp),
            )
            // Only a failed check offers a retry; the other states have no action.
            if (check is JellyfinSettingsCheck.Failed) {
                Text("Try again", fontFamily = Mac.screenTextStyle, fontSize = 11.sp,
                    color = colors.key, modifier = Modifier.padding(top = 4.dp).clickRes(onRecheck))
            }
        }
    }
}
