/*
 * Pins naming rules with literal inputs and outputs. It covers release names parsed into title,
 * type, numbers and tags, templates rendered from values, the effective template chosen for each
 * type, and TMDB numbering shared by TV types.
 */
package ai.zallavel.core.rename

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class NamingRulesTest {

    @Test
    fun releaseNamesParseIntoTitleTypeAndNumbers() {
        val episode = ReleaseNameParser.parse("Kill.Jackie.S01E07.The.Mamas.1080p.AMZN.WEB-DL.DD5.1.H.264-playWEB.mkv")
        // Dots become spaces, and S01E07 gives season 1, episode 7, with no year. AMZN and the
        // group playWEB reach no tag, and DD5.1 becomes "DD 5.1".
        assertEquals(ParsedInfo("Kill Jackie", MediaType.series, null, 1, 7, tags = episode.tags), episode)
        assertEquals(ReleaseNameTags("1080p", "WEB-DL", null, "H.264", "DD 5.1"), episode.tags)

        val datedShow = ReleaseNameParser.parse("Show Name 2019 3x12 720p HDTV x264.mkv")
        // The 3x12 form gives season 3, episode 12, with the year beside it.
        assertEquals(Triple("Show Name", 2019, 3 to 12), Triple(datedShow.title, datedShow.year, datedShow.season to datedShow.episode))

        // A year at the very start is part of the title; the last year before the tags is the year.
        val movie = ReleaseNameParser.parse("2001.A.Space.Odyssey.1968.2160p.BluRay.Remux.HDR.DV.HEVC.TrueHD.Atmos-GRP2011.mkv")
        assertEquals("2001 A Space Odyssey", movie.title)
        assertEquals(1968, movie.year)
        assertEquals(MediaType.movie, movie.mediaType)
        // Remux, HDR and DV join into one tag, and TrueHD and Atmos into another. The 2011 inside
        // GRP2011 is not taken as a year.
        assertEquals(ReleaseNameTags("2160p", "BluRay", "Remux HDR DV", "HEVC", "TrueHD Atmos"), movie.tags)

        val anime = ReleaseNameParser.parse("[SubsPlease] Frieren - 12 (1080p) [ABCD1234].mkv")
        assertEquals(ParsedInfo("Frieren", MediaType.anime, absoluteEpisode = 12, tags = anime.tags), anime)
        // A leading bracketed group marks the file as anime even with S02E03 numbering.
        assertEquals(MediaType.anime, ReleaseNameParser.parse("[Group] Show S02E03 [1080p].mkv").mediaType)

        // A title word that reads like a tag is not taken as one.
        assertNull(ReleaseNameParser.parse("Charlottes.Web.2006.720p.mkv").tags.source)
    }

    @Test
    fun templatesRenderAndDropWhatIsEmpty() {
        val values = FilenameTemplateRenderer.Values(
            title = "Enter: Naruto/Uzumaki?", year = "", season = 1, episode = 7, episodeTitle = null,
            tags = ReleaseNameTags(resolution = "1080p"), customTagOrder = listOf("Dub"), tmdbId = 46260,
        )
        // Traced: ":" turns into " -", "/" into "-", and "?" is dropped. The empty year drops "
        // ({Year})" and the null episode title drops " - {Episode Title}". The absent source
        // leaves "[1080p]", and 1 and 7 pad to 01 and 07. {Dub} comes from customTagOrder,
        // {Unknown} vanishes, and {TMDB ID} becomes {tmdb-46260}.
        assertEquals(
            "Enter - Naruto-Uzumaki - S01E07 [1080p] Dub {tmdb-46260}",
            FilenameTemplateRenderer.render(
                "{Series Title} ({Year}) - S{s}E{e} - {Episode Title} [{Resolution} {Source}] {Dub} {Unknown} {TMDB ID}",
                MediaType.series, values,
            ),
        )
        // A movie prints no season or episode even when values carry them.
        assertEquals("Back to the Future (1985)", FilenameTemplateRenderer.render(
            FilenameTemplateRule.movieDefault, MediaType.movie,
            FilenameTemplateRenderer.Values("Back to the Future", "1985", season = 1, episode = 1, tmdbId = 0),
        ))
        // A dollar sign in a title stays as it is.
        assertEquals("Ca\$h (2010)", FilenameTemplateRenderer.render(
            FilenameTemplateRule.movieDefault, MediaType.movie, FilenameTemplateRenderer.Values("Ca\$h", "2010"),
        ))
    }

    @Test
    fun effectiveTemplateFallsBackWithoutItsRequiredToken() {
        // A null template, an anime template with no numbering token, or a blank template falls
        // back to its type's default. A template that has the needed token is kept as written.
        assertEquals(FilenameTemplateRule.seriesDefault, FilenameTemplateRule.effective(null, MediaType.series))
        assertEquals(FilenameTemplateRule.animeDefault, FilenameTemplateRule.effective("{Series Title} - {Episode Title}", MediaType.anime))
        assertEquals("S{s}E{e} {Series Title}", FilenameTemplateRule.effective("S{s}E{e} {Series Title}", MediaType.series))
        assertEquals(FilenameTemplateRule.movieDefault, FilenameTemplateRule.effective("  ", MediaType.movie))
        assertEquals("{Title}", FilenameTemplateRule.effective("{Title}", MediaType.movie))
    }

    @Test
    fun tmdbNumberingIsSharedByTvTypesOnly() {
        assertEquals(true, sharesTMDBNumbering(MediaType.series, MediaType.anime))
        assertEquals(false, sharesTMDBNumbering(MediaType.movie, MediaType.series))
        // Series and anime with the same TMDB id produce one key.
        assertEquals(tmdbKey(MediaType.series, 7), tmdbKey(MediaType.anime, 7))
    }
}
