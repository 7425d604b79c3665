package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.hub.HubTooltip
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import javax.swing.JFileChooser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Shows a directory-only chooser on the main dispatcher; returns null when cancelled.
suspend fun chooseFolder(title: String): String? = withContext(Dispatchers.Main) {
    val chooser = JFileChooser().apply {
        dialogTitle = title
        fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
    }
    if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile.absolutePath else null
}

suspend fun selectAndStoreDirectory(store: SettingsStore, kind: DirectoryKind) {
    // A null result means the dialog was cancelled. In that case the stored folder and its flag
    // are left unchanged.
    val path = chooseFolder("Select a target directory") ?: return
    // Picking a folder also switches on the matching rule, so choosing a target enables it in one
    // step.
    when (kind) {
        DirectoryKind.Movie -> {
            store.moviesTargetFolder = path
            store.autoMoveMovies = true
        }
        DirectoryKind.Series -> {
            store.seriesTargetFolder = path
            store.autoMoveSeries = true
        }
        DirectoryKind.Anime -> {
            store.animeTargetFolder = path
            store.autoMoveAnime = true
        }
        DirectoryKind.NewMovieRule -> {
            store.newMovieRuleTargetFolder = path
            store.enableNewMovieRule = true
        }
    }
    // Granting happens only after a successful pick. A cancelled chooser has already returned, so
    // the settings stay untouched.
    addGrantedFolder(store, path)
}

/**
 * Clearing a target also switches its rule off. The path stays in grantedFolders.
 */
fun clearDirectory(store: SettingsStore, kind: DirectoryKind) {
    when (kind) {
        DirectoryKind.Movie -> {
            store.moviesTargetFolder = null
            store.autoMoveMovies = false
        }
        DirectoryKind.Series -> {
            store.seriesTargetFolder = null
            store.autoMoveSeries = false
        }
        DirectoryKind.Anime -> {
            store.animeTargetFolder = null
            store.autoMoveAnime = false
        }
        DirectoryKind.NewMovieRule -> {
            store.newMovieRuleTargetFolder = null
            store.enableNewMovieRule = false
        }
    }
}

fun addGrantedFolder(store: SettingsStore, path: String) {
    // Duplicates are skipped, so each path appears at most once.
    if (path !in store.grantedFolders) {
        // A new collection is assigned rather than mutated in place, so the store's setter runs.
        store.grantedFolders = store.grantedFolders + path
    }
}

@Composable
fun IconSolidButton(
    glyph: ImageVector,
    description: String,
    destructive: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = Mac.colors
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val pressed by interaction.collectIsPressedAsState()
    // The button shrinks to 95% over 100 ms while pressed.
    val scale by animateFloatAsState(if (pressed) 0.95f else 1f, tween(100))
    // The destructive cases must come before the plain hover case. Dark themes use stronger alphas
    // (0.30/0.20 vs 0.15/0.08) to stay visible.
    val fill = when {
        destructive && hovered -> colors.iconError.copy(alpha = if (colors.isLight()) 0.15f else 0.30f)
        destructive -> colors.iconError.copy(alpha = if (colors.isLight()) 0.08f else 0.20f)
        hovered -> colors.lightOverlay
        else -> colors.subtleOverlay
    }
    val edge = if (destructive) colors.iconError.copy(alpha = 0.6f) else colors.mediumBorder
    HubTooltip(description) {
        IconSolidButtonContent(
            scale,
            fill,
            edge,
            interaction,
            onClick,
            description,
            glyph,
            destructive,
            colors
        )
    }
}

@Composable
fun PageCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = Mac.colors
    val shape = RoundedCornerShape(MacTokens.Corner.lg)
    // Clip comes before background so the fill follows the rounded corners. Padding comes last so
    // content sits inside the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.cardBackground)
            .border(MacTokens.Border.base, colors.cardBorder, shape)
            .padding(MacTokens.Spacing.base),
        content = content,
    )
}
