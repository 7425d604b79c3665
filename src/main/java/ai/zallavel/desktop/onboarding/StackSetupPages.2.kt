package ai.zallavel.desktop.onboarding

import ai.zallavel.desktop.components.scrollFade
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Places page content in a scrolling, centred column with a fade at the scroll edges.
@Composable
private fun StackPageBody(content: @Composable ColumnScope.() -> Unit) {
    // Remembered so the scroll position survives recomposition. The same state must reach both
    // scrollFade and verticalScroll, or the fade would not follow the real offset.
    val scroll = rememberScrollState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = MacTokens.Spacing.xxxl),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().scrollFade(scroll),
            contentAlignment = Alignment.Center,
        ) {
            // The bottom padding sits inside the scrolled content, so it scrolls with the last
            // item rather than staying fixed below the viewport.
            Column(
                modifier = Modifier.verticalScroll(scroll).padding(bottom = MacTokens.Spacing.sm),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) { content() }
        }
    }
}
