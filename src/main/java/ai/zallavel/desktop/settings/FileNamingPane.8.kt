package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.CustomFilenameToken
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacType
import ai.zallavel.desktop.theme.NamingFoldersTokens
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

/**
 * Example mapping shown under the seasonal-anime toggle: TMDB canonical
 * numbering when [on], the original episode-group numbering otherwise.
 */
@Composable
private fun AnimatedContentScope.animeMappingBlockItem(colors: MacPalette, on: Boolean) {
    Text(
        if (on) "S02E11 → S01E23 (TMDB canonical numbering)" else "S02E11 → S02E11 (original episode group numbering)",
        color = colors.secondaryText,
        style = MacType.monoCaption,
    )
}

/**
 * Active-token pills of the template editor row. Each pill can be dragged
 * to reorder and, unless it is the required token, removed.
 */
@Composable
private fun templateEditorRowActive(
    activeTokens: List<FilenameToken>,
    requiredToken: String?,
    onTokensChange: (List<FilenameToken>) -> Unit,
    draggingId: MutableState<String?>,
) {
    activeTokens.forEach { token ->
        key(token.id) {
            TokenPill(
                token,
                isActive = true,
                isDragging = draggingId.value == token.id,
                isRemovable = token.token != requiredToken,
                modifier = Modifier.dragReorderLook(
                    false,
                    draggingId.value != null && draggingId.value != token.id,
                ).reorderDrag(
                    token.id,
                    NamingFoldersTokens.dragTokenWidth,
                    false,
                    remember(token) {
                        { on: Boolean -> draggingId.value = if (on) token.id else null }
                    },
                    remember(activeTokens, token, onTokensChange) {
                        { direction: Int ->
                            val from = activeTokens.indexOfFirst { it.id == token.id }
                            // The index is looked up on each step because the remembered list is
                            // refreshed whenever activeTokens changes. The callback returns true
                            // only when a move was applied and sent on.
                            val moved = movedOne(activeTokens, from, direction)
                            if (moved != null) onTokensChange(moved)
                            moved != null
                        }
                    },
                ),
                action = remember(onTokensChange, activeTokens, token) {
                    { onTokensChange(activeTokens.filterNot { it.id == token.id }) }
                },
            )
        }
    }
}

/**
 * Tap-to-add pills for the available tokens. A tap appends a fresh copy
 * of the token to the active list.
 */
@Composable
private fun templateEditorRowAvailable(
    available: List<FilenameToken>,
    onTokensChange: (List<FilenameToken>) -> Unit,
    activeTokens: List<FilenameToken>,
) {
    available.forEach { token ->
        key(token.token) {
        TokenPill(
            token = token,
            isActive = false,
            action = remember(activeTokens, onTokensChange, token) {
                { onTokensChange(activeTokens + token.uniqueCopy()) }
            },
        )
        }
    }
}

/** Accessibility description of the live template preview. */
private fun liveTemplatePreviewDescription(display: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "Template preview: $display"
}

/** Accessibility description of a tap-to-add pill. */
private fun tokenPillAddDescription(token: FilenameToken, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "Add ${token.label}"
}

/** Applies the pill's animated scale to both axes. */
private fun tokenPillScale(scale: State<Float>, layer: GraphicsLayerScope) {
    // One value drives both axes, so the pill keeps its aspect ratio as it scales.
    layer.scaleX = scale.value
    layer.scaleY = scale.value
}

/** Accessibility description of a pill's remove control. */
private fun tokenPillRemoveDescription(token: FilenameToken, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "Remove ${token.label}"
}

/**
 * Edit page for a custom token. Saving replaces the stored token with the
 * same id, or appends it if there is none, then goes back.
 */
@Composable
private fun fileNamingPaneEdit(token: CustomFilenameToken, store: SettingsStore, navigator: SettingsPaneNavigator) {
    val existingTokens = store.customFilenameTokens
    CustomTokenEditPage(
        token,
        existingTokens,
        remember(
            store,
            navigator,
        ) {
            { saved: CustomFilenameToken ->
                val current = store.customFilenameTokens.toMutableList()
                // The callback is remembered only against store and navigator, so it reads the
                // stored list again at save time instead of the captured existingTokens, which
                // could be stale.
                val index = current.indexOfFirst { it.id == saved.id }
                if (index >= 0) current[index] = saved else current.add(saved)
                store.customFilenameTokens = current
                navigator.pop()
            }
        },
    )
}
