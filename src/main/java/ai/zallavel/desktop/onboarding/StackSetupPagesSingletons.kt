package ai.zallavel.desktop.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Each slot is a top-level value, so every use shares one lambda instance instead of building a
 * new one per call.
 */
internal val emptyRowItem1: @Composable RowScope.() -> Unit =
    {}

/**
 * Shows the onboarding spinner at its small size.
 */
internal val spinnerRowItem: @Composable RowScope.() -> Unit =
    {
        OnboardingSpinner(OnboardingTokens.smallSpinner)
    }

internal val emptyRowItem2: @Composable RowScope.() -> Unit =
    {}

internal val failedGlyphRowItem1: @Composable RowScope.() -> Unit =
    {
        FailedGlyph()
    }

internal val spinnerRowItem1: @Composable RowScope.() -> Unit =
    {
        Spinner()
    }

internal val failedGlyphRowItem2: @Composable RowScope.() -> Unit =
    {
        FailedGlyph()
    }

internal val spinnerRowItem2: @Composable RowScope.() -> Unit =
    {
        Spinner()
    }

internal val failedGlyphRowItem3: @Composable RowScope.() -> Unit =
    {
        FailedGlyph()
    }
