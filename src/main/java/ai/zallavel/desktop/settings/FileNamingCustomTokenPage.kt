package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.CustomFilenameToken
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import java.util.Locale

@Composable
internal fun CustomTokenEditPage(
    initial: CustomFilenameToken,
    allTokens: List<CustomFilenameToken>,
    onSave: (CustomFilenameToken) -> Unit,
) {
    val m = Mac.colors
    // Computed once from the initial text, so the button label stays "Add Token" or "Save Token"
    // while the user types.
    val isNewToken = remember { initial.text.isEmpty() }
    var text by remember { mutableStateOf(initial.text) }
    // Only spaces and tabs are stripped, and the trimmed form is what gets saved and compared.
    val trimmedText = text.trim(' ', '\t')
    // Case-insensitive match against every other token; the token being edited is skipped.
    val duplicate = allTokens.any {
        // Stored texts are trimmed the same way, so " 1080p" and "1080P" count as the same token.
        it.text.trim(' ', '\t').lowercase(Locale.ROOT) == trimmedText.lowercase(Locale.ROOT) &&
            it.id != initial.id
    }
    // Tokens appear as {text} in templates, so a brace inside the text is rejected.
    val hasBraces = trimmedText.any { it == '{' || it == '}' }
    val invalid = trimmedText.isEmpty() || hasBraces || duplicate
    val error = when {
        // Empty text is still invalid but shows no error; the footer hint covers that case.
        trimmedText.isEmpty() -> null
        duplicate -> "A token with this text already exists."
        hasBraces -> "Token text cannot contain '{' or '}'."
        else -> null
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.lg),
    ) {
        Text(
            "A token is a piece of text you can place anywhere in a filename template.",
            style = MacType.body,
            color = m.secondaryText,
        )
        PageCard {
            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
                PaneFieldLabel("Token text")
                PaneTextField(
                    value = text,
                    onValueChange = { text = it },
                    placeholder = "e.g. 1080p",
                    isInvalid = error != null,
                    onSubmit = { if (!invalid) onSave(initial.copy(text = trimmedText)) },
                )
                error?.let {
                    Text(it, style = MacType.callout, color = m.errorText)
                }
                // With no text yet, the preview uses the placeholder value in the tertiary colour.
                val preview = trimmedText.ifEmpty { "1080p" }
                Column(
                    modifier = Modifier.padding(top = MacTokens.Spacing.xs),
                    verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
                ) {
                    Text(
                        "Shows as {$preview} in the template editor. Placed after the year, a movie file is named:",
                        style = MacType.callout,
                        color = m.secondaryText,
                    )
                    SelectionContainer {
                        Text(
                            "Back to the Future (1985) $preview",
                            style = MacType.body.copy(fontFamily = FontFamily.Monospace),
                            color = if (trimmedText.isEmpty()) m.tertiaryText else m.primaryText,
                        )
                    }
                }
            }
        }
        // onAction re-checks invalid, matching the onSubmit guard, so a save never depends only
        // on the enabled flag.
        PaneFormFooter(
            hint = if (trimmedText.isEmpty()) "Type the token text" else null,
            actionTitle = if (isNewToken) "Add Token" else "Save Token",
            enabled = !invalid,
            onAction = { if (!invalid) onSave(initial.copy(text = trimmedText)) },
        )
    }
}
