/*
 * Checks that the bundled vector marks load: BrandMarks.tmdb with the 96dp width and 40 viewport
 * height its XML declares, and the four others as non-null.
 */
package ai.zallavel.desktop.theme

import androidx.compose.ui.unit.dp
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

class BrandMarksTest {

    @Test
    fun bundledMarksParseWithTheSizeTheirVectorXmlDeclares() {
        val tmdb = assertNotNull(BrandMarks.tmdb)
        assertEquals(96.dp, tmdb.defaultWidth)
        assertEquals(40f, tmdb.viewportHeight)
        listOf(BrandMarks.imdb, BrandMarks.rottenTomatoesFresh, BrandMarks.rottenTomatoesRotten, BrandMarks.metacritic)
            .forEach { assertNotNull(it) }
    }
}
