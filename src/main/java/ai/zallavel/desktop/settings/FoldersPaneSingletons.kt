package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.DuplicateFileHandlingPolicy

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable

internal object FoldersPaneSingletons {
    val `lambda$491274240`: @Composable AnimatedContentScope.(DuplicateFileHandlingPolicy) -> Unit =
        AnimatedContent@{ shown ->
            val infoText = when (shown) {
                DuplicateFileHandlingPolicy.KEEP_BOTH -> "If a file with the same name exists, a number will be appended (e.g., 'Movie (2).mkv')."
                DuplicateFileHandlingPolicy.REPLACE_IF_LARGER -> "Compares resolution (720p vs 1080p, etc.) and replaces when the new file is better quality. Falls back to file size when quality is the same."
                DuplicateFileHandlingPolicy.ALWAYS_REPLACE -> "Always overwrite the existing file regardless of size."
            }

            InfoPane(infoText)
        }
}
