package ai.zallavel.desktop.settings

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SettingsCard
import ai.zallavel.desktop.shell.SettingsPage
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.BrandMarks
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import org.jetbrains.skia.Image as SkiaImage

/**
 * Shared by the Help row and the pushed page, so the row label and page title always match.
 */
internal const val KEYBOARD_SHORTCUTS_TITLE = "Keyboard Shortcuts"

/**
 * TMDB attribution text, shown verbatim in the Data Sources card.
 */
internal const val TMDB_ATTRIBUTION = "All movie and TV show metadata, posters, and artwork displayed in this app are provided by The Movie Database (TMDB). This product uses the TMDB API but is not endorsed or certified by TMDB."

private const val TAGLINE = "Renames and sorts your household's movies and shows into your library."
private const val WEBSITE = "https://zallavel.example"

fun SettingsPaneNavigator.pushKeyboardShortcuts() {
    push(
        SettingsPage(
            KEYBOARD_SHORTCUTS_TITLE,
            false,
            content = { KeyboardShortcutsPage() },
        ),
    )
}

/**
 * The About settings pane: app identity, optional updates block, help links,
 * legal documents and the TMDB data-source attribution.
 *
 * @param updates optional content composed right after the app identity card.
 */
@Composable
fun AboutPane(
    navigator: SettingsPaneNavigator,
    updates: (@Composable () -> Unit)? = null,
) {
    val colors = Mac.colors
    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
        // --- App identity header ---
        SettingsCard(inset = MacTokens.Settings.cardInset) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            ) {
                // remember decodes the bundled icon once while the pane stays composed, not on
                // every recomposition. A null result drops the icon box, and the title column
                // starts at the card edge.
                val icon = remember { resourceBitmap("/icon/app.png") }
                if (icon != null) {
                    // The outer box reserves aboutIcon space and centres the smaller
                    // aboutIconArtwork inside it, leaving an even margin around the artwork.
                    Box(
                        modifier = Modifier.size(MacTokens.Dimension.aboutIcon),
                        contentAlignment = Alignment.Center,
                    ) {
                        Image(
                            bitmap = icon,
                            contentDescription = null,
                            modifier = Modifier.size(MacTokens.Dimension.aboutIconArtwork),
                        )
                    }
                }
                Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
                    Text("ZallaVel", color = colors.primaryText, style = MacType.title1Bold)
                    Text(TAGLINE, color = colors.secondaryText, style = MacType.body)
                    // Only the version line is selectable, so it can be copied.
                    SelectionContainer {
                        Text(
                            "Version 1.0.9",
                            color = colors.tertiaryText,
                            style = MacType.callout,
                        )
                    }
                }
            }
        }

        // --- Updates ---
        updates?.invoke()

        // --- Software derivation card ---
        SettingsCard(inset = MacTokens.Settings.cardInset) { SoftwareDerivationCard() }

        // --- Help & Resources ---
        SettingsCard(inset = MacTokens.Settings.cardInset) {
            SettingsCardTitle("Help & Resources", MacGlyphs.questionmarkCircle)
            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
                SettingsRowButton(
                    title = KEYBOARD_SHORTCUTS_TITLE,
                    leadingGlyph = MacGlyphs.keyboard,
                    trailingGlyph = MacGlyphs.chevronRight,
                    onClick = { navigator.pushKeyboardShortcuts() },
                )
                // The row shows the bare host, while the click opens WEBSITE with its scheme.
                SettingsRowButton(
                    title = "zallavel.example",
                    leadingGlyph = MacGlyphs.globe,
                    trailingGlyph = MacGlyphs.arrowUpRight,
                    onClick = { openInBrowser(WEBSITE) },
                )
            }
        }

        // --- Legal ---
        SettingsCard(inset = MacTokens.Settings.cardInset) {
            SettingsCardTitle("Legal", MacGlyphs.docPlaintext)
            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
                // List order is display order. Each entry pushes a page titled by the same
                // type.title shown on the row.
                for ((type, glyph) in listOf(
                    LegalDocumentType.TermsOfService to MacGlyphs.docText,
                    LegalDocumentType.PrivacyPolicy to MacGlyphs.handRaised,
                )) {
                    SettingsRowButton(
                        title = type.title,
                        leadingGlyph = glyph,
                        trailingGlyph = MacGlyphs.chevronRight,
                        onClick = {
                            navigator.push(
                                SettingsPage(
                                    title = type.title,
                                    content = { LegalDocumentPage(type) },
                                ),
                            )
                        },
                    )
                }
            }
        }

        // --- Data Sources / TMDB ---
        SettingsCard(inset = MacTokens.Settings.cardInset) {
            SettingsCardTitle("Data Sources", MacGlyphs.serverRack)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
            ) {
                // The fixed-width column stays even when the logo is null, so the attribution text
                // starts at the same offset as the glyph columns of other rows.
                Box(
                    modifier = Modifier.width(MacTokens.Settings.cardIconColumn),
                    contentAlignment = Alignment.Center,
                ) {
                    BrandMarks.tmdb?.let { tmdbLogo ->
                        Image(
                            imageVector = tmdbLogo,
                            contentDescription = "TMDB",
                            modifier = Modifier.height(MacTokens.Dimension.d10),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
                // weight(1f) gives the text only the width left after the icon column, so the long
                // attribution wraps instead of pushing the row wider.
                Text(
                    TMDB_ATTRIBUTION,
                    color = colors.tertiaryText,
                    style = MacType.caption,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * A single icon + text row of the Features card.
 */
@Composable
internal fun FeatureRow(icon: ImageVector, text: String) {
    val colors = Mac.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = MacTokens.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        // The width matches the Data Sources logo column, so glyphs and logo line up when both are
        // shown.
        Box(
            modifier = Modifier.width(MacTokens.Settings.cardIconColumn),
            contentAlignment = Alignment.Center,
        ) {
            MacGlyph(
                glyph = icon,
                size = MacTokens.IconSize.base,
                tint = colors.primaryText,
            )
        }
        Text(
            text,
            color = colors.secondaryText,
            style = MacType.callout,
        )
    }
}

/** The Keyboard Shortcuts page pushed from the Help card. */
@Composable
private fun KeyboardShortcutsPage() = AboutPaneSingletons.`lambda$_1091387125`()

/** The card after the updates block: the Features list of [AboutPaneSingletons]. */
@Composable
private fun ColumnScope.SoftwareDerivationCard() = AboutPaneSingletons.`lambda$_58878587`(this)

/**
 * The empty anonymous object supplies a Class whose getResourceAsStream resolves the leading-slash
 * path from the classpath root. use closes the stream after reading. A missing resource yields
 * null.
 */
private fun resourceBytes(path: String): ByteArray? =
    object {}.javaClass.getResourceAsStream(path)?.use { it.readBytes() }

// Decodes a bundled image resource; null when missing or undecodable.
private fun resourceBitmap(path: String): ImageBitmap? {
    val bytes = resourceBytes(path) ?: return null
    // makeFromEncoded throws on bytes it cannot decode. runCatching turns that into null, so a
    // corrupt icon hides the icon instead of failing the pane.
    return runCatching {
        SkiaImage
            .makeFromEncoded(bytes)
            .toComposeImageBitmap()
    }.getOrNull()
}
