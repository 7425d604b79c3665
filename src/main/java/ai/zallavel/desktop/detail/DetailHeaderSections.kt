package ai.zallavel.desktop.detail

import ai.zallavel.core.tmdb.ExternalRatings
import ai.zallavel.core.viewmodels.DetailViewModel
import ai.zallavel.core.viewmodels.TitleLogo
import ai.zallavel.desktop.theme.BrandMarks
import ai.zallavel.desktop.theme.MacTokens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LinearGradientShader
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.offset

import java.util.Locale

import kotlin.math.roundToInt

/**
 * Feather stops as fractions of the hero height: clear down to 35%, 70% background at 60%, 90% at
 * 85%, solid at the bottom edge.
 */
private const val HERO_CLEAR_STOP = 0.35f
private const val HERO_DIM_STOP = 0.60f
private const val HERO_SOLID_STOP = 0.85f

private val DC = DetailTokens.Colors
private val DT = DetailTokens.Type
private val DL = DetailTokens.Layout

/**
 * Widens the measured content by [bleed] on each side (when the width is bounded) and places it
 * shifted left by [bleed], while reporting the original width — content overflows symmetrically
 * past the parent's horizontal bounds.
 */
fun Modifier.bleedHorizontal(bleed: Dp): Modifier = this.layout { measurable, constraints ->
    val bleedPx = bleed.roundToPx()
    // Only a bounded width is grown. With unbounded width the content measures at its natural size
    // but is still shifted left and reported 2×bleed narrower.
    val grownConstraints = if (constraints.hasBoundedWidth) {
        constraints.copy(
            minWidth = constraints.minWidth + bleedPx * 2,
            maxWidth = constraints.maxWidth + bleedPx * 2,
        )
    } else {
        constraints
    }
    val placeable = measurable.measure(grownConstraints)
    // Reports the parent's width back, e.g. maxWidth 400px and bleed 32px: measured at 464,
    // reported 400, placed at -32, so 32px overflows each side. The floor of 0 covers content
    // narrower than both bleeds.
    val layoutWidth = (placeable.width - bleedPx * 2).coerceAtLeast(0)
    layout(layoutWidth, placeable.height) {
        placeable.place(-bleedPx, 0)
    }
}

/**
 * Pulls the content up by [lift] and shrinks the reported height by the same amount, so the
 * following siblings move up with it.
 */
fun Modifier.liftTop(lift: Dp): Modifier = this.layout { measurable, constraints ->
    val liftPx = lift.roundToPx()
    val placeable = measurable.measure(
        constraints.offset(vertical = 0),
    )
    // Example: content 200px tall with lift 24px reports 176px and draws from y = -24, so siblings
    // below move up 24px. The floor of 0 covers a lift taller than the content.
    val layoutHeight = (placeable.height - liftPx).coerceAtLeast(0)
    layout(placeable.width, layoutHeight) {
        placeable.place(0, -liftPx)
    }
}

/** Backdrop hero at the top of the detail view. The backdrop image fills the popup width and the
 * hero height; its bottom feathers into the background (clear → 0.7 → 0.9 → solid). Without a
 * backdrop it falls back to [BackdropPlaceholder]. A dark scrim along the top keeps the chrome
 * legible. */
@Composable
fun DetailBackdropHero(backdropPath: String?, posterPath: String?) {
    // Semantics are cleared because the hero is only imagery; nothing inside it is announced.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(DL.heroHeight)
            .clearAndSetSemantics { },
    ) {
        // Sizing the image to maxWidth and clipping keeps it inside the hero bounds.
        BoxWithConstraints(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        // A null image falls through to the placeholder.
        val backdrop = rememberRemoteImage(backdropPath?.let { tmdbImageURL(it, "w1280") })
        if (backdrop != null) {
            Image(
                bitmap = backdrop,
                contentDescription = null,
                modifier = Modifier.width(maxWidth).height(DL.heroHeight).clipToBounds(),
                contentScale = ContentScale.Crop,
            )
        } else {
            BackdropPlaceholder(posterPath)
        }
        // Drawn after the image or placeholder so the feather lies on top, blending the hero's
        // bottom into the page background.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0.0f to Color.Transparent,
                        HERO_CLEAR_STOP to Color.Transparent,
                        HERO_DIM_STOP to DC.background.copy(alpha = 0.7f),
                        HERO_SOLID_STOP to DC.background.copy(alpha = 0.9f),
                        1.0f to DC.background,
                    ),
                ),
        )
        }
        // Chrome legibility scrim along the top strip.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(DL.heroTopScrimHeight)
                .align(Alignment.TopCenter)
                .background(
                    Brush.verticalGradient(
                        0.0f to DC.scrim.copy(alpha = 0.7f),
                        1.0f to Color.Transparent,
                    ),
                ),
        )
    }
}

/** Hero placeholder — a diagonal `gradientStart → background` gradient plus a blurred, faded
 * poster; only the gradient when there is no poster either. */
@Composable
private fun BackdropPlaceholder(posterPath: String?) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(DL.heroHeight)
            .background(GradientTopTrailingToBottomLeading(DC.gradientStart, DC.background))
            .clipToBounds(),
    ) {
        // Without a poster only the gradient background shows.
        val poster = rememberRemoteImage(posterPath?.let { tmdbImageURL(it, "w342") })
        if (poster != null) {
            Image(
                bitmap = poster,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .blur(DL.placeholderBlur)
                    .alpha(0.5f),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/** Linear gradient that starts at the top trailing corner and ends at the bottom leading corner. */
fun GradientTopTrailingToBottomLeading(start: Color, end: Color): Brush = object : ShaderBrush() {
    // The shader is rebuilt from the box size, so the diagonal always runs corner to corner
    // whatever the hero width.
    override fun createShader(size: Size): Shader = LinearGradientShader(
        from = Offset(size.width, 0f), // top-trailing
        to = Offset(0f, size.height), // bottom-leading
        colors = listOf(start, end),
    )
}

/** Metadata line under the title: the parts joined by a dimmed `  ·  ` separator in one centred
 * row. The separators are hidden from accessibility. */
@Composable
fun DetailMetadataLine(
    parts: List<DetailViewModel.MetadataPart>,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        parts.forEachIndexed { index, part ->
            if (index > 0) {
                // A separator goes before every part except the first; an empty list draws an
                // empty row.
                BasicText(
                    text = "  ·  ",
                    modifier = Modifier.clearAndSetSemantics { },
                    style = DT.metadata().copy(color = DC.tertiaryText),
                )
            }
            BasicText(
                text = part.text,
                style = DT.metadata().copy(color = DC.secondaryText),
            )
        }
    }
}

// ── Ratings ────────────────────────────────────────────────────────────────────

/** One rating pill: an optional brand mark, the value text, and the spoken description. */
private class RatingItem(
    val key: String,
    val asset: ImageVector?,
    val value: String,
    /** The spoken description for the whole pill. */
    val spoken: String,
    val logoHeight: Dp,
)

/** The rating items in `imdb`, `rt`, `metacritic`, `tmdb` order, present ones only: IMDb `"%.1f"`
 * out of 10; Rotten Tomatoes integer % (fresh iff ≥ 60); Metacritic integer out of 100; TMDB
 * `"%.1f"` out of 10. */
private fun ratingItems(tmdb: Double?, external: ExternalRatings?): List<RatingItem> {
    /**
     * Order of insertion is the display order; an absent score adds no pill, so no ratings yields
     * an empty list.
     */
    val items = mutableListOf<RatingItem>()
    external?.imdb?.let {
        // Locale.US pins the decimal point, so 7.25 renders "7.3" and never "7,3" under a
        // comma-decimal default locale.
        val value = "%.1f".format(Locale.US, it)
        items.add(
            RatingItem(
                "imdb", BrandMarks.imdb, value,
                "IMDb $value out of 10",
                DL.ratingWordmarkHeight,
            ),
        )
    }
    external?.rottenTomatoes?.let {
        // roundToInt throws on NaN, so the score must be a number here.
        val value = "${it.roundToInt()}%"
        // 60.0 and above is fresh, anything below is rotten.
        val fresh = it >= 60.0
        items.add(
            RatingItem(
                "rt", if (fresh) BrandMarks.rottenTomatoesFresh else BrandMarks.rottenTomatoesRotten,
                value,
                "Rotten Tomatoes $value, ${if (fresh) "fresh" else "rotten"}",
                DL.ratingTomatoHeight,
            ),
        )
    }
    external?.metacritic?.let {
        val value = it.roundToInt().toString()
        items.add(
            RatingItem(
                "metacritic", BrandMarks.metacritic, value,
                "Metacritic $value out of 100", DL.ratingLogoHeight,
            ),
        )
    }
    tmdb?.let {
        val value = "%.1f".format(Locale.US, it)
        items.add(
            RatingItem(
                "tmdb", BrandMarks.tmdb, value,
                "TMDB $value out of 10", DL.ratingTMDBHeight,
            ),
        )
    }
    return items
}

/** Ratings: one centred row of rating pills, each a brand mark followed by its value. */
@Composable
fun DetailRatingsRow(tmdb: Double?, external: ExternalRatings?, modifier: Modifier = Modifier) {
    // Rebuilt only when tmdb or external change, not on every recomposition.
    val items = remember(tmdb, external) { ratingItems(tmdb, external) }
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(DL.ratingItemSpacing, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (item in items) {
            Row(
                // Each pill reads as a single element with its spoken description.
                modifier = Modifier.clearAndSetSemantics {
                    // Children are cleared too, so the logo and value text are not announced
                    // separately from this description.
                    contentDescription = item.spoken
                },
                horizontalArrangement = Arrangement.spacedBy(DL.ratingLogoValueGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Width follows the vector's own aspect ratio: a 64×32 asset at a 14dp logo height
                // gets 28dp width.
                item.asset?.let { asset ->
                    Image(
                        painter = rememberVectorPainter(asset),
                        contentDescription = null,
                        modifier = Modifier
                            .height(item.logoHeight)
                            .width(item.logoHeight * (asset.defaultWidth / asset.defaultHeight)),
                        contentScale = ContentScale.Fit,
                    )
                }
                // "tnum" asks for tabular figures, so digits share one width across the pills.
                BasicText(
                    text = item.value,
                    style = DT.metadata(FontWeight.SemiBold).copy(
                        color = DC.secondaryText,
                        fontFeatureSettings = "tnum",
                    ),
                )
            }
        }
    }
}

/** Title block: the title logo decoded from its PNG bytes, or else the title text (with the
 * episode tag appended); with a logo, the episode tag follows beneath as secondary text. The
 * title text stays invisible until [logoResolved]. */
@Composable
fun DetailTitleSection(title: String, logo: TitleLogo?, episodeTag: String?, logoResolved: Boolean = true) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (logo != null) {
            // Decoding runs again only when logo changes.
            val bitmap = remember(logo) { decodeImage(logo.pngBytes) }
            // If decoding yields null, neither the logo nor the title text is drawn.
            if (bitmap != null) {
                // The height cap and the bleed sit inside the bottom padding, so the foot gap is
                // kept below the capped, widened logo.
                Image(
                    bitmap = bitmap,
                    contentDescription = title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = DL.titleLogoFootGap)
                        .heightIn(max = DL.titleLogoMaxHeight)
                        .bleedHorizontal(DL.titleLogoBleed),
                    contentScale = ContentScale.Fit,
                )
            }
        } else {
            // Without a logo the episode tag is appended inline rather than shown on its own line.
            val text = episodeTag?.let { "$title $it" } ?: title
            // Alpha 0 keeps the text's space in the layout while the logo is unresolved, so
            // nothing shifts once it resolves.
            BasicText(
                text = text,
                modifier = Modifier.alpha(if (logoResolved) 1f else 0f),
                style = DT.title().copy(color = DC.primaryText, textAlign = TextAlign.Center),
            )
        }
        // The separate tag line appears only in the logo case; the text case already carries it.
        if (logo != null && episodeTag != null) {
            BasicText(
                text = episodeTag,
                style = DT.metadata().copy(color = DC.secondaryText),
            )
        }
    }
}

/** The genres line: metadata style in the genreText colour, centred. */
@Composable
fun DetailGenresLine(genres: String, modifier: Modifier = Modifier) {
    BasicText(
        text = genres,
        modifier = modifier.fillMaxWidth().semantics { },
        style = DT.metadata().copy(
            color = DC.genreText,
            textAlign = TextAlign.Center,
        ),
    )
}
