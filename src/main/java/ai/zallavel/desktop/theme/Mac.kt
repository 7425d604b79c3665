package ai.zallavel.desktop.theme

import androidx.compose.runtime.Composable

object Mac {
    /** The active theme's palette. */
    val colors: MacPalette
        /**
         * Reading the CompositionLocal makes this usable only inside composition, where it returns
         * the nearest provided palette.
         */
        @Composable get() = LocalMacPalette.current
}
