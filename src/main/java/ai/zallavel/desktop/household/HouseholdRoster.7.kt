package ai.zallavel.desktop.household

import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

/**
 * Inline confirmation for a destructive row action: the explanatory sentence, the pane's current
 * row error if any, and a destructive button titled [title] beside a Cancel button. Confirming
 * clears the previous row error before running [perform].
 */
@Composable
private fun ConfirmStrip(pane: PaneContext, sentence: String, title: String, perform: () -> Unit) {
    Column(
        modifier = Modifier.semantics {
            // Exposes the strip to accessibility services as a heading named by the button title.
            heading()
            contentDescription = title
        },
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        PaneDivider()
        Text(sentence, color = Mac.colors.ink(), style = MacType.callout)
        // Rendered only while the pane holds a row error.
        pane.state.rowActionError?.let { ErrorLine(it) }
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Keyed on pane and perform so a new perform replaces the cached lambda instead of
            // firing a stale action.
            val fire = remember(pane, perform) {
                {
                    // Cleared before perform so any error perform records for this attempt
                    // survives and is shown.
                    pane.state.rowActionError = null
                    perform()
                }
            }
            SolidButton(title, fire, kind = SolidButtonKind.Destructive, size = SolidButtonSize.Small)
            QuietPaneButton("Cancel", pane.cancel)
        }
    }
}
