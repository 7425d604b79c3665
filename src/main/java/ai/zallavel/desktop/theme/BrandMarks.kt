package ai.zallavel.desktop.theme

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * Brand marks read from bundled Android vector drawable XML resources (`tmdb_logo.xml`,
 * `rating_imdb.xml`, `rating_rt_fresh.xml`, `rating_rt_rotten.xml`, `rating_metacritic.xml`).
 *
 * Paths are parsed with the Android attribute namespace; gradient fills are honored.
 *
 * Everything is lazy so resource loads and XML parsing only happen once per mark, and a
 * missing or unparseable resource yields null.
 */
object BrandMarks {
    /**
     * A null result is cached as well, so a mark that fails to load is not retried.
     */
    val tmdb: ImageVector? by lazy { load("/image/tmdb_logo.xml", "tmdb") }
    val imdb: ImageVector? by lazy { load("/image/rating_imdb.xml", "IMDbLogo") }
    val rottenTomatoesFresh: ImageVector? by lazy { load("/image/rating_rt_fresh.xml", "RottenTomatoesFreshLogo") }
    val rottenTomatoesRotten: ImageVector? by lazy { load("/image/rating_rt_rotten.xml", "RottenTomatoesRottenLogo") }
    val metacritic: ImageVector? by lazy { load("/image/rating_metacritic.xml", "MetacriticLogo") }

    /** Sign-in provider marks; their art is missing, so each is a placeholder shape. */
    val apple: ImageVector by lazy { placeholderGlyph("apple.logo") }
    val google: ImageVector by lazy { placeholderGlyph("google.logo") }

    private const val NS = "http://schemas.android.com/apk/res/android"

    /**
     * Returns an empty string when the attribute is absent, so a missing required numeric
     * attribute fails to parse and the whole mark becomes null.
     */
    private fun Element.attr(name: String): String = getAttributeNS(NS, name)

    /**
     * Accepts "24dp" or "24", both giving 24f.
     */
    private fun Element.floatAttr(name: String): Float =
        attr(name).removeSuffix("dp").toFloat()

    private fun colorValue(value: String): Color {
        val hex = value.trim().removePrefix("#").let { raw ->
            // Short forms (#RGB / #ARGB) double each digit; six digits or fewer get an opaque alpha.
            if (raw.length <= SHORT_ARGB_DIGITS) raw.flatMap { listOf(it, it) }.joinToString("") else raw
        }
        // Example: "#F80" becomes "FF8800", then 0xFFFF8800 once the opaque alpha is added. Eight
        // digits keep their own alpha, and toInt keeps the low 32 bits.
        val argb = hex.toLong(HEX_RADIX)
        return Color(if (hex.length <= RGB_DIGITS) (OPAQUE or argb).toInt() else argb.toInt())
    }

    /**
     * Matches descendants at any depth, not only direct children, so paths inside groups and
     * nested gradient elements are found too.
     */
    private fun Element.children(tag: String): List<Element> {
        val nodes = getElementsByTagName(tag)
        return (0 until nodes.length).map { nodes.item(it) as Element }
    }

    private fun gradient(path: Element): Brush? {
        val gradient = path.children("gradient").firstOrNull() ?: return null
        val stops = gradient.children("item").map {
            it.floatAttr("offset") to colorValue(it.attr("color"))
        }
        return Brush.linearGradient(
            colorStops = *stops.toTypedArray(),
            start = Offset(gradient.floatAttr("startX"), gradient.floatAttr("startY")),
            end = Offset(gradient.floatAttr("endX"), gradient.floatAttr("endY")),
        )
    }

    /**
     * Any failure while reading a mark, such as an unparseable number, color or path, yields null
     * instead of throwing.
     */
    private fun load(resource: String, name: String): ImageVector? = runCatching {
        document(resource)?.let { doc ->
            val root = doc.documentElement
            val builder = ImageVector.Builder(
                name = name,
                defaultWidth = root.floatAttr("width").dp,
                defaultHeight = root.floatAttr("height").dp,
                viewportWidth = root.floatAttr("viewportWidth"),
                viewportHeight = root.floatAttr("viewportHeight"),
            )
            for (path in root.children("path")) {
                val fill = path.attr("fillColor").takeIf { it.isNotEmpty() }?.let { SolidColor(colorValue(it)) }
                val stroke = path.attr("strokeColor").takeIf { it.isNotEmpty() }?.let { SolidColor(colorValue(it)) }
                // An absent stroke width means zero.
                val strokeWidth = path.attr("strokeWidth").takeIf { it.isNotEmpty() }?.toFloat() ?: 0f
                builder.addPath(
                    pathData = addPathNodes(path.attr("pathData")),
                    fill = gradient(path) ?: fill,
                    stroke = stroke,
                    strokeLineWidth = strokeWidth,
                )
            }
            builder.build()
        }
    }.getOrNull()

    private const val HEX_RADIX = 16

    private const val RGB_DIGITS = 6

    private const val SHORT_ARGB_DIGITS = 4

    private const val OPAQUE = 0xFF000000L

    private fun document(resource: String): Document? =
        BrandMarks::class.java.getResourceAsStream(resource)?.use { stream ->
            DocumentBuilderFactory.newInstance().apply {
                // Required for getAttributeNS to find the android-prefixed attributes.
                isNamespaceAware = true
                // Any file with a DOCTYPE declaration fails to parse, so its mark is null.
                setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            }
                .newDocumentBuilder()
                .parse(stream)
        }
}
