package ai.zallavel.desktop.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

/**
 * Inter typography. The four static weight instances are bundled as JVM
 * resources under /font/ and registered as individual Font objects on the
 * family, so weight matching picks the right instance per FontWeight.
 */
object MacFonts {

    private fun font(file: String, weight: FontWeight): Font {
        // getResourceAsStream returns null when the file is absent, so requireNotNull turns a
        // missing font into an IllegalArgumentException at first use of inter.
        val stream = requireNotNull(MacFonts::class.java.getResourceAsStream("/font/$file")) {
            "Missing font resource $file"
        }
        // use closes the stream even when readBytes throws.
        val bytes = stream.use { it.readBytes() }
        return Font(identity = file, data = bytes, weight = weight)
    }

    /**
     * Loaded once on first access. If a font is missing, the exception propagates and the next
     * access retries.
     */
    val inter: FontFamily by lazy {
        FontFamily(
            font("Inter-Regular.ttf", FontWeight.Normal),
            font("Inter-Medium.ttf", FontWeight.Medium),
            font("Inter-SemiBold.ttf", FontWeight.SemiBold),
            font("Inter-Bold.ttf", FontWeight.Bold),
        )
    }
}
