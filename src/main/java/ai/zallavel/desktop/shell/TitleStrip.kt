package ai.zallavel.desktop.shell

import ai.zallavel.desktop.storage.DesktopPlatform
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.window.FrameWindowScope
import com.sun.jna.Native
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.ptr.IntByReference
import java.awt.Window

/**
 * The custom Windows title strip: a draggable band of
 * [MacTokens.Window.titlebarHeight] with two custom-drawn caption buttons,
 * Minimize and Close, at the trailing edge.
 *
 * - [onMinimize] and [onClose] are invoked directly by the caption buttons.
 * - The strip is a [WindowDraggableArea]; the caption buttons sit on top of
 *   it in a separate row so their clicks are not taken by the drag area.
 *
 * [closable] false disables the Close caption button.
 */
@Composable
internal fun FrameWindowScope.TitleStrip(
    onMinimize: () -> Unit,
    onClose: () -> Unit,
    closable: Boolean = true,
) {
    Box(
        Modifier.fillMaxWidth().height(MacTokens.Window.titlebarHeight),
    ) {
        // The drag area is the bottom layer. The Row laid over it has no pointer handling of its
        // own, so presses in the spacer still reach the drag area.
        WindowDraggableArea(Modifier.fillMaxSize()) {
            // Empty drag strip — no double-click handler.
        }
        Row(
            Modifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted spacer takes all free width, pushing both buttons to the trailing edge.
            Spacer(Modifier.weight(1f))
            // Caption order: Minimize, then Close.
            CaptionButton(label = "Minimize", isClose = false, onClick = onMinimize)
            CaptionButton(label = "Close", isClose = true, onClick = onClose, enabled = closable)
        }
    }
}

/**
 * One owner-drawn caption button. A bare `clickable` with no indication;
 * the background fills the whole [MacTokens.Caption.buttonWidth] cell over
 * the full strip height, and only hover changes the fill. The glyph is drawn
 * on a [MacTokens.Caption.glyph]-sized canvas.
 *
 * When [enabled] is false the button is not clickable, shows no hover fill
 * and its glyph is dimmed.
 */
@Composable
private fun CaptionButton(
    label: String,
    isClose: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    val colors = Mac.colors
    // One source is shared by hoverable and clickable, so the hover state read below follows this
    // button's pointer.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()

    val fill = when {
        // The enabled check comes first, so a disabled Close never shows the close hover fill.
        !enabled || !hovered -> Color.Transparent
        isClose -> MacColors.captionCloseHover
        else -> colors.wash(0.10f)
    }
    val glyphColor = when {
        // Disabled takes priority over hover, so the glyph stays dimmed under the pointer.
        !enabled -> colors.primaryText.copy(alpha = 0.36f)
        hovered && isClose -> MacColors.white  // white on the close flood
        else -> colors.primaryText
    }

    Box(
        Modifier
            .width(MacTokens.Caption.buttonWidth)
            .fillMaxHeight()
            .background(fill)
            .hoverable(interaction)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(MacTokens.Caption.glyph)) {
            val strokePx = MacTokens.Caption.glyphStroke.toPx()
            if (isClose) {
                // Two diagonals — the close glyph.
                drawLine(
                    glyphColor,
                    Offset(0f, 0f),
                    Offset(size.width, size.height),
                    strokeWidth = strokePx,
                )
                drawLine(
                    glyphColor,
                    Offset(size.width, 0f),
                    Offset(0f, size.height),
                    strokeWidth = strokePx,
                )
            } else {
                // The minimize glyph: one horizontal stroke. The line
                // position is snapped to an integer row so the stroke lands
                // on whole pixels.
                val y = kotlin.math.round(size.height / 2f - strokePx / 2f) + strokePx / 2f
                // kotlin.math.round rounds ties to even. For a 10px canvas and a 1px stroke: 5 -
                // 0.5 = 4.5 rounds to 4, so y = 4.5 and the stroke fills exactly the row from 4 to
                // 5.
                drawLine(
                    glyphColor,
                    Offset(0f, y),
                    Offset(size.width, y),
                    strokeWidth = strokePx,
                )
            }
        }
    }
}

// ---- DWM window corners ---------------------------------------

/**
 * Asks DWM to round the outer corners of the undecorated [Window].
 * No-op off Windows (`DesktopPlatform.isWindows`); any failure is ignored.
 */
fun roundWindowCorners(window: java.awt.Window) {
    if (!DesktopPlatform.isWindows) return
    runCatching {
        // The HWND is taken from the AWT window's native peer, so the window needs a native peer
        // when this runs.
        val hwnd = WinDef.HWND(Native.getComponentPointer(window))
        // The final argument is the byte size of the value passed, 4 for the 32-bit int inside
        // IntByReference.
        Dwm.INSTANCE.DwmSetWindowAttribute(
            hwnd,
            DWMWA_WINDOW_CORNER_PREFERENCE,
            IntByReference(DWMWCP_ROUND),
            4,
        )
    }
    // Decorative polish only — failures never propagate.
}

// DWM attribute id + value (dwmapi.h).
private const val DWMWA_WINDOW_CORNER_PREFERENCE = 33

private const val DWMWCP_ROUND = 2
