package ai.zallavel.desktop.settings

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.macShadow
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import ai.zallavel.desktop.theme.NamingFoldersColors
import ai.zallavel.desktop.theme.NamingFoldersTokens
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.zIndex

// Draws one filename token as a pill with its drag shadow, selection state
// and optional remove button.
@Composable
private fun TokenPill(
    token: FilenameToken,
    isActive: Boolean,
    modifier: Modifier = Modifier,
    isDragging: Boolean = false,
    isRemovable: Boolean = true,
    action: () -> Unit,
) {
    val c = Mac.colors
    // A dragged pill grows by 2% (for example, 100dp becomes 102dp) over 200 ms and shrinks back
    // when dropped.
    val raised = if (isDragging) 1.02f else 1f
    val liftScale by animateFloatAsState(
        targetValue = raised,
        animationSpec = tween(200),
    )
    // Order matters here. The shadow comes before clip so it isn't cut to the circle, and padding
    // comes last so the whole pill stays the tap target. zIndex lets a dragged pill draw above its
    // neighbours.
    val liftModifier =
        modifier
            .zIndex(if (isDragging) 1f else 0f)
            .graphicsLayer {
                scaleX = liftScale
                scaleY = liftScale
            }
            .then(
                if (isDragging) {
                    // The accent shadow at half alpha only appears while dragging. At rest the
                    // pill is flat.
                    Modifier.macShadow(
                        c.accent.copy(alpha = 0.5f),
                        MacTokens.Spacing.sm,
                        MacTokens.Dimension.none,
                    )
                } else {
                    Modifier
                },
            )
            .clip(CircleShape)
            .background(
                if (isActive) {
                    c.accentFill
                } else {
                    NamingFoldersColors.tokenInactive(c)
                },
            )
            .then(
                if (isDragging) {
                    Modifier.border(
                        width = MacTokens.Border.thick,
                        color = NamingFoldersColors.strongBorder(c),
                        shape = CircleShape,
                    )
                } else {
                    Modifier
                },
            )
            .then(
                // Inactive pool pills are clickable (tap adds).
                // Active pills are NOT a button — tapping the body does nothing;
                // only the ✕ removes. Excluding the click here keeps the pill
                // out of the tab order and off the click-action surface.
                if (isActive) {
                    Modifier
                } else {
                    // indication = null turns off the press ripple, so only the colour and glyph
                    // show state.
                    Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        role = Role.Button,
                        onClick = action,
                    )
                        .semantics(mergeDescendants = true) {
                            // mergeDescendants folds the glyph and label into one accessibility
                            // node. This gives its click action the spoken label "Insert <label>".
                            onClick(label = "Insert ${token.label}", action = null)
                        }
                },
            )
            .padding(
                horizontal = NamingFoldersTokens.tokenPillHorizontal,
                vertical = MacTokens.Spacing.xsPlus,
            )
    Row(
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
        modifier = liftModifier,
    ) {
        // PLUS marks an addable pill; the hamburger marks one already placed.
        MacGlyph(
            glyph = if (isActive) FoldersGlyphs.line3Horizontal else MacGlyphs.plus,
            size = MacTokens.IconSize.xsPlus,
            tint = c.onFill,
        )
        // A single line keeps every pill the same height in the row.
        Text(
            text = token.label,
            style = MacType.bodyMedium,
            color = c.onFill,
            maxLines = 1,
        )
        // A pill already placed can be removed; per-pill dismiss via its own ✕.
        if (isActive && isRemovable) {
            // This button calls the same action as a pool-pill tap. The caller's action does both
            // inserting and removing, depending on whether the token is active.
            Box(
                modifier =
                    Modifier
                        .clip(CircleShape)
                        .background(NamingFoldersColors.strongOverlay(c))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            role = Role.Button,
                            onClick = action,
                        )
                        .semantics { onClick(label = "Remove ${token.label}", action = null) }
                        .padding(MacTokens.Spacing.xxs),
                contentAlignment = Alignment.Center,
            ) {
                MacGlyph(
                    glyph = MacGlyphs.xmark,
                    size = MacTokens.IconSize.xsPlus,
                    tint = c.onFill,
                )
            }
        }
    }
}
