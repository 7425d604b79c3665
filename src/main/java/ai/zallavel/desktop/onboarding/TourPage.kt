package ai.zallavel.desktop.onboarding

import ai.zallavel.desktop.integrations.IntegrationGlyphs
import androidx.compose.ui.graphics.vector.ImageVector

// ── The tour ──────────────────────────────────────────────────────────────────

class TourPage(
    val showsAppIcon: Boolean,
    val title: String,
    val description: String,
    val features: List<String>,
    val featureGlyph: ImageVector = IntegrationGlyphs.checkmarkCircleFill,
)
