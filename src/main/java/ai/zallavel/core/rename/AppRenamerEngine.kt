/*
 * Turns each input file into a proposed new name and path without touching the disk. process runs
 * identify on each file in turn. identify parses the name, corrects it with Radarr or Sonarr
 * evidence when a real connection exists, searches TMDB with an AI fallback, and orders the
 * candidates so watchlist titles come first. build then renders the type's template and picks the
 * destination folder through the settings. The manual-match path enters through
 * searchForManualMatch and resolve and skips identify entirely.
 */
package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.net.OrgoApiException
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.tmdb.TMDBClient
import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.tmdb.TMDBSearchResult
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Works out each file's new name: parse the file name, gather what Sonarr or Radarr know of it,
 * match it on TMDB (asking the AI service to read the name when the parse finds nothing), render
 * the type's template and place the result in the type's target folder when moving is on.
 * Nothing is moved here; the coordinator applies the names.
 */
class AppRenamerEngine(
    private val tmdb: TMDBClient,
    private val openAI: OpenAIClient?,
    private val settings: SettingsStore,
    val assetProbe: MediaAssetProbe,
    private val watchlist: WatchlistServiceSeam? = null,
    private val connections: ArrConnectionSettingsSeam? = null,
    private val sonarr: SonarrServiceSeam? = null,
    private val radarr: RadarrServiceSeam? = null,
    /** The plan's audio-language gate, read for each file. */
    private val detectAudioLanguage: () -> Boolean = { false },
) {
    /** One result per file, in order, as each is worked out. A failure carries its reason. */
    fun process(files: List<RenamerInputFile>): Flow<RenamerStreamItem> = flow {
        for (input in files) {
            // Any non-cancellation error, including the title, match and episode checks thrown
            // inside identify, becomes a failed result for this file only, so one bad file never
            // stops the rest of the list.
            val result = try {
                Result.success(identify(input))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.warning("Rename of '${input.file.name}' failed: ${e.message}")
                Result.failure(e)
            }
            emit(RenamerStreamItem(input.file, result))
        }
    }

    /** TMDB titles for the manual-match search. */
    suspend fun searchForManualMatch(query: String, kind: TMDBMediaKind): List<TMDBSearchResult> = when (kind) {
        // No year is passed, so a manual search returns matches across all years.
        TMDBMediaKind.MOVIE -> tmdb.searchMovie(query, null)
        TMDBMediaKind.SERIES -> tmdb.searchSeries(query, null)
    }

    /** The new name of [input] for a match the user chose, with what the name says as [parsed]. */
    suspend fun resolve(input: RenamerInputFile, parsed: ParsedInfo, match: TMDBSearchResult?, alternatives: List<TMDBSearchResult>): RenamerResult =
        build(input, parsed, match, alternatives, episodeTitle = null, remappingNote = null, downloadId = null)

    private suspend fun identify(input: RenamerInputFile): RenamerResult {
        var parsed = parse(input)
        if (parsed.title.isBlank()) throw IllegalArgumentException("No title could be read from the file name.")
        val name = input.file.name
        var episodeTitle: String? = null
        var remappingNote: String? = null
        var downloadId: String? = null

        // For a movie, Radarr's parse is used only when the file name gave no year and Radarr did;
        // its title then replaces the parsed one, or the parsed title is kept when Radarr has
        // none.
        if (parsed.mediaType == MediaType.movie) {
            radarrConnection()?.let { conn ->
                val hint = evidence { radarr!!.parseTitle(name, conn) }
                if (hint != null && parsed.year == null && hint.year != null) {
                    parsed = parsed.copy(title = hint.movieTitle ?: parsed.title, year = hint.year)
                }
            }
        } else {
            sonarrConnection()?.let { conn ->
                val hint = evidence { sonarr!!.parseTitle(name, conn) }
                // Every Sonarr lookup below needs the series id. Without it, the file goes on with
                // only the local parse.
                val seriesId = hint?.seriesId
                if (seriesId != null) {
                    // A matching grab in Sonarr's history is the strongest evidence: it sets
                    // season, episode and episode title, and records the download id.
                    evidence { sonarr!!.findEpisodeInHistory(name, seriesId, conn) }?.let { grab ->
                        parsed = parsed.copy(season = grab.seasonNumber, episode = grab.episodeNumber)
                        episodeTitle = grab.episodeTitle
                        downloadId = grab.downloadId
                    }
                    // The hint's first absolute number counts only when Sonarr reports absolute
                    // numbering. The file's own absolute number always counts.
                    val absolute = parsed.absoluteEpisode ?: hint.absoluteEpisodeNumbers.firstOrNull()?.takeIf { hint.isAbsoluteNumbering }
                    // Remapping is skipped once history has matched, since that already fixed
                    // season and episode. Example: absolute 13 found as season 2 episode 1 gives
                    // the note "E13 → S02E01".
                    if (absolute != null && downloadId == null) {
                        evidence { sonarr!!.fetchEpisodes(seriesId, conn) }
                            ?.firstOrNull { it.absoluteEpisodeNumber == absolute }
                            ?.let { ep ->
                                parsed = parsed.copy(season = ep.seasonNumber, episode = ep.episodeNumber)
                                episodeTitle = ep.title
                                remappingNote = "E%d → S%02dE%02d".format(absolute, ep.seasonNumber, ep.episodeNumber)
                            }
                    }
                }
            }
            // An absolute number nothing could map stands as the first season's episode.
            if (parsed.season == null && parsed.absoluteEpisode != null) parsed = parsed.copy(season = 1, episode = parsed.absoluteEpisode)
        }

        var candidates = search(parsed)
        // The AI reading is tried only when TMDB found nothing for the parse. Any year, season or
        // episode the AI leaves out is kept from the parse.
        if (candidates.isEmpty() && openAI != null && RenameMatchingSeams.isConfigured) {
            openAI.identify(name, input.parentFolder.name)?.let { ai ->
                parsed = parsed.copy(title = ai.title, mediaType = ai.mediaType, year = ai.year ?: parsed.year,
                    season = ai.season ?: parsed.season, episode = ai.episode ?: parsed.episode)
                candidates = search(parsed)
            }
        }
        // A movie needs a TMDB match. A series or anime may go on without one and is then named
        // from the parsed title.
        if (parsed.mediaType == MediaType.movie && candidates.isEmpty()) {
            throw NoSuchElementException("No TMDB match for “${parsed.title}”.")
        }
        if (parsed.mediaType != MediaType.movie && (parsed.season == null || parsed.episode == null)) {
            throw IllegalArgumentException("No season and episode could be read from the file name.")
        }
        // The first candidate becomes the match and the rest become the alternatives offered to
        // the user.
        val ordered = preferWatchlist(candidates, parsed.mediaType)
        return build(input, parsed, ordered.firstOrNull(), ordered.drop(1), episodeTitle, remappingNote, downloadId)
    }

    private suspend fun build(
        input: RenamerInputFile,
        parsed: ParsedInfo,
        match: TMDBSearchResult?,
        alternatives: List<TMDBSearchResult>,
        episodeTitle: String?,
        remappingNote: String?,
        downloadId: String?,
    ): RenamerResult {
        val type = parsed.mediaType
        val title = match?.title ?: parsed.title
        // Sonarr's episode title wins. TMDB's season list is asked only when Sonarr gave none.
        val episodeTitle = episodeTitle ?: episodeName(match, parsed)
        val template = FilenameTemplateRule.effective(template(type), type)
        val rendered = FilenameTemplateRenderer.render(
            template, type,
            FilenameTemplateRenderer.Values(
                title = title,
                year = match?.year ?: parsed.year?.toString() ?: "",
                season = parsed.season,
                episode = parsed.episode,
                episodeTitle = episodeTitle,
                tags = parsed.tags,
                customTagOrder = settings.customFilenameTokens.map { it.text },
                tmdbId = match?.id ?: 0,
            ),
        )
        // "mkv" becomes ".mkv". A file without an extension gets nothing appended.
        val extension = input.file.extension.let { if (it.isEmpty()) "" else ".$it" }
        val newURL = File(destination(input.file, type, title, parsed.season), rendered + extension)
        // Audio is probed only when the gate is on. An empty list then makes isMismatch return
        // false.
        val languages = if (detectAudioLanguage()) AudioLanguageDetector.detect(input.file, openAI, assetProbe) else emptyList()
        return RenamerResult(
            originalURL = input.file,
            newURL = newURL,
            parsedInfo = parsed,
            match = match,
            alternativeResults = alternatives,
            episodeTitle = episodeTitle,
            remappingNote = remappingNote,
            downloadId = downloadId,
            audioLanguages = languages,
            languageMismatch = isMismatch(languages, type, match),
        )
    }

    /** The local parse, or the parent folder's when the file name says nothing (an obfuscated name). */
    private fun parse(input: RenamerInputFile): ParsedInfo {
        val own = ReleaseNameParser.parse(input.file.name)
        // The file's own parse is accepted once it has a title plus a year, a season or an
        // absolute episode.
        if (own.title.isNotBlank() && (own.year != null || own.season != null || own.absoluteEpisode != null)) return own
        // The parent folder is parsed only when the file sits in a subfolder below the input's
        // parent folder.
        val folder = input.file.parentFile?.takeIf { it != input.parentFolder }?.let { ReleaseNameParser.parse(it.name) }
        return if (folder != null && folder.title.isNotBlank() && (folder.year != null || folder.season != null)) {
            // The folder supplies the title, year and numbering. The file's own tags are kept
            // unless they are the default ReleaseNameTags().
            folder.copy(tags = if (own.tags == ReleaseNameTags()) folder.tags else own.tags)
        } else own
    }

    /** TMDB's movies or series for what the name says, with its year first and then without. */
    private suspend fun search(parsed: ParsedInfo): List<TMDBSearchResult> {
        val year = parsed.year?.toString()
        suspend fun find(year: String?) =
            if (parsed.mediaType == MediaType.movie) tmdb.searchMovie(parsed.title, year) else tmdb.searchSeries(parsed.title, year)
        val exact = find(year)
        // A wrong year in the name would otherwise hide the title, so an empty answer is retried
        // without the year.
        return if (exact.isEmpty() && year != null) find(null) else exact
    }

    /** The episode's title in TMDB's season list, for a series match; null when TMDB lists none. */
    private suspend fun episodeName(match: TMDBSearchResult?, parsed: ParsedInfo): String? {
        if (match == null || match.isMovie || parsed.mediaType == MediaType.movie) return null
        val season = parsed.season ?: return null
        val episodes = try {
            tmdb.seasonEpisodes(match.id, season)
        } catch (e: OrgoApiException) {
            // A 404 means TMDB lists no such season, so there is no episode title. Other API
            // errors propagate and fail the file in process.
            if (e.status == 404) return null else throw e
        }
        return episodes.firstOrNull { it.episodeNumber == parsed.episode }?.name
    }

    /** A candidate the watchlist holds goes first: it is what the user asked for. */
    private fun preferWatchlist(candidates: List<TMDBSearchResult>, type: MediaType): List<TMDBSearchResult> {
        // Only watchlist items whose type shares TMDB numbering with the file's type are counted,
        // as sharesTMDBNumbering decides.
        val wanted = watchlist?.items.orEmpty().filter { sharesTMDBNumbering(it.mediaType, type) }.map { it.tmdbId }.toSet()
        // partition keeps the original order within each group: candidates [A, B, C] with only C
        // held become [C, A, B].
        val (held, rest) = candidates.partition { it.id in wanted }
        return held + rest
    }

    private fun template(type: MediaType): String? = when (type) {
        MediaType.movie -> settings.movieFilenameTemplate
        MediaType.series -> settings.seriesFilenameTemplate
        MediaType.anime -> settings.animeFilenameTemplate
    }

    /**
     * The type's target folder when moving is on for it, with the series and season subfolders
     * the settings ask for; otherwise the file's own folder.
     */
    private fun destination(file: File, type: MediaType, title: String, season: Int?): File {
        // absoluteFile makes sure a relative path still has a parent folder.
        val here = file.absoluteFile.parentFile
        val (move, target) = when (type) {
            MediaType.movie -> settings.autoMoveMovies to settings.moviesTargetFolder
            MediaType.series -> settings.autoMoveSeries to settings.seriesTargetFolder
            MediaType.anime -> settings.autoMoveAnime to settings.animeTargetFolder
        }
        // When moving is off or no target is set, the file is renamed in place.
        if (!move || target.isNullOrBlank()) return here
        // Movies go straight into the target folder, with no subfolders.
        if (type == MediaType.movie) return File(target)
        val seriesFolder = if (type == MediaType.series) settings.createSeriesSubfolderForTV else settings.createSeriesSubfolderForAnime
        val seasonFolder = if (type == MediaType.series) settings.createSeasonSubfolderForTV else settings.createSeasonSubfolderForAnime
        var folder = File(target)
        // The series folder name comes from the title rendered through a "{Title}" template with
        // an empty year.
        if (seriesFolder) folder = File(folder, FilenameTemplateRenderer.render("{Title}", type, FilenameTemplateRenderer.Values(title, "")))
        // Season 3 gives "Season 03". A file without a season gets no season folder.
        if (seasonFolder && season != null) folder = File(folder, "Season %02d".format(season))
        return folder
    }

    private fun isMismatch(languages: List<String>, type: MediaType, match: TMDBSearchResult?): Boolean {
        // A mismatch is reported only when the preferred language is absent from the detected
        // languages and no original-language exception applies.
        if (languages.isEmpty()) return false
        val preferred = AudioLanguageDetector.normalize(settings.preferredAudioLanguage) ?: return false
        if (preferred in languages) return false
        // For anime, Japanese audio counts as acceptable when the setting allows the original
        // language.
        if (type == MediaType.anime && settings.animeAllowOriginalLanguage && "ja" in languages) return false
        val original = match?.originalLanguage?.let(AudioLanguageDetector::normalize)
        // Otherwise the match's original language is accepted only when the foreign-shows setting
        // allows it and that language was detected.
        return !(settings.allowOriginalLanguageForForeignShows && original != null && original in languages)
    }

    // A connection is returned only when the Radarr seam also exists, which keeps the radarr!!
    // calls in identify from failing.
    private fun radarrConnection(): RenameRadarrConnection? =
        connections?.realRadarrConnection?.takeIf { radarr != null && it.isConnected() }

    // A connection is returned only when the Sonarr seam also exists, so the sonarr!! calls inside
    // these branches always have a service.
    private fun sonarrConnection(): RenameSonarrConnection? =
        connections?.realSonarrConnection?.takeIf { sonarr != null && it.isConnected() }

    /** *arr evidence is a help, never a requirement: a failing server is logged and skipped. */
    private suspend fun <T> evidence(call: suspend () -> T?): T? = try {
        // Any failure here yields null, so identify goes on with what it already has. Cancellation
        // is still rethrown.
        call()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppLogger.debug("Sonarr/Radarr evidence unavailable: ${e.message}")
        null
    }
}
