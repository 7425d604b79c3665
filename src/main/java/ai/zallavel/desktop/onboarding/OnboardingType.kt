package ai.zallavel.desktop.onboarding

import ai.zallavel.desktop.theme.MacFonts
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em

/**
 * Every style is a getter, so each read builds a fresh TextStyle instead of sharing one instance.
 */
object OnboardingType {
/**
 * Em tracking scales with font size. At 16sp, -0.006em is about -0.096sp; the title value of
 * -0.02em at 30sp gives -0.6sp.
 */
private val BODY_TRACKING = (-0.006).em
private val TITLE_TRACKING = (-0.02).em

// Inter text style; tracking defaults to the body tracking.
private fun style(
size: TextUnit,
weight: FontWeight,
tracking: TextUnit = BODY_TRACKING,
): TextStyle = TextStyle(
fontSize = size,
fontWeight = weight,
fontFamily = MacFonts.inter,
letterSpacing = tracking,
)

// Large hero title, with the tighter title tracking.
val largeTitleBold: TextStyle get() = style(MacTokens.FontSize.largeTitle, FontWeight.Bold, TITLE_TRACKING)

// Title 3.
val title3: TextStyle get() = style(MacTokens.FontSize.title3, FontWeight.Normal)
val title3Medium: TextStyle get() = style(MacTokens.FontSize.title3, FontWeight.Medium)
val title3Semibold: TextStyle get() = style(MacTokens.FontSize.title3, FontWeight.SemiBold)
val title3Bold: TextStyle get() = style(MacTokens.FontSize.title3, FontWeight.Bold)

// Card title.
val cardTitle: TextStyle get() = style(MacTokens.FontSize.cardTitle, FontWeight.Normal)
val cardTitleMedium: TextStyle get() = style(MacTokens.FontSize.cardTitle, FontWeight.Medium)
val cardTitleSemibold: TextStyle get() = style(MacTokens.FontSize.cardTitle, FontWeight.SemiBold)

// Body / value.
val body: TextStyle get() = style(MacTokens.FontSize.body, FontWeight.Normal)
val bodyMedium: TextStyle get() = style(MacTokens.FontSize.body, FontWeight.Medium)
val bodySemibold: TextStyle get() = style(MacTokens.FontSize.body, FontWeight.SemiBold)

// Callout.
val callout: TextStyle get() = style(MacTokens.FontSize.callout, FontWeight.Normal)
val calloutMedium: TextStyle get() = style(MacTokens.FontSize.callout, FontWeight.Medium)
// Bold monospaced callout.
val calloutBoldMono: TextStyle get() = TextStyle(
fontSize = MacTokens.FontSize.callout,
fontWeight = FontWeight.Bold,
fontFamily = FontFamily.Monospace,
)
// Sub-headline.
val subheadline: TextStyle get() = style(MacTokens.FontSize.subheadline, FontWeight.Normal)

// Small annotations, at callout size.
val small: TextStyle get() = style(MacTokens.FontSize.callout, FontWeight.Normal)
/**
 * These reuse the callout size token, so a change to callout's size also changes small and
 * smallSemibold.
 */
val smallSemibold: TextStyle get() = style(MacTokens.FontSize.callout, FontWeight.SemiBold)

// Monospaced body.
val mono: TextStyle get() = TextStyle(
fontSize = MacTokens.FontSize.body,
fontFamily = FontFamily.Monospace,
)

/**
 * Like mono and calloutBoldMono, this bypasses style(). It gets no Inter family and no tracking,
 * so its letter spacing stays unspecified.
 */
val monoCardTitle: TextStyle get() = TextStyle(
	fontSize = MacTokens.FontSize.cardTitle,
	fontFamily = FontFamily.Monospace,
)
}
