package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.ArrConfigEnforcer
import ai.zallavel.core.arr.ArrKind
import ai.zallavel.core.arr.ArrLibraryAudit
import ai.zallavel.core.arr.LibraryHealthModel
import ai.zallavel.core.arr.LibraryHealthScan

import java.time.Instant

/** The synthetic state `ORGO_PREVIEW_LIBRARY_HEALTH=1` substitutes. */
internal object LibraryHealthPreview {
    /**
     * Only the exact value "1" turns the preview on; "true" or "yes" leave it off.
     */
    fun isOn(): Boolean = System.getenv("ORGO_PREVIEW_LIBRARY_HEALTH") == "1"

    /** How many unchecked series the preview card claims; 0 when unset or not a number. */
    val unchecked: Int
        get() = System.getenv("ORGO_PREVIEW_LIBRARY_HEALTH_UNCHECKED")?.toIntOrNull() ?: 0

    /** One row of each kind the card can show, at once, so a single preview covers them all. */
    fun state(
        empty: Boolean = false,
        checkedAt: Instant = Instant.parse("2026-11-13T21:41:00Z"),
        unchecked: Int = this.unchecked,
    ): LibraryHealthModel.State = when {
        // No sections but checkedAny true: the checked-and-clean case, distinct from one that was
        // never checked.
        empty -> LibraryHealthModel.State(lastChecked = checkedAt, checkedAny = true)
        else -> {
            // Shared so the located file's path sits inside this show folder.
            val heavyKnight = "E:\\Media\\Shows-Anime\\Heavy Knight"
            // Rows a builder returns as null are dropped here, but the drift row's !! throws
            // instead, so the preview never quietly loses it. With unchecked set to 2 the row
            // names two titles, and with 5 it still names only the three listed.
            val sections = listOfNotNull(
                LibraryHealthModel.driftRow(
                    ArrKind.sonarr,
                    listOf(
                        ArrConfigEnforcer.Drift(
                            ArrKind.sonarr,
                            "naming",
                            "standardEpisodeFormat",
                            "\"{Series Title} - S{season:00}E{episode:00} - {Quality Title}\"",
                            "\"{Series Title} - S{season:00}E{episode:00} - {Episode Title}\"",
                        ),
                        ArrConfigEnforcer.Drift(ArrKind.sonarr, "downloadclient", "enableCompletedDownloadHandling", "true", "false"),
                    ),
                )!!,
                LibraryHealthModel.row(
                    ArrLibraryAudit.SeriesFinding(
                        1,
                        "Shadow Realm",
                        "E:\\Media\\Shows-Anime\\Shadow Realm",
                        "standard",
                        ArrLibraryAudit.SeriesFinding.Kind.SeriesType("anime"),
                    ),
                ),
                LibraryHealthModel.moviesOutsideRow(
                    ArrLibraryAudit.MovieFinding(3, 212, listOf("D:\\Torrents\\Movies")),
                ),
                // Names at most as many titles as it claims; titles stay synthetic
                LibraryHealthModel.uncheckedSeriesRow(
                    unchecked,
                    listOf("Harbor Lights", "Night Shift", "The Long Winter").take(unchecked),
                ),
            ) + LibraryHealthModel.scanRows(
                LibraryHealthScan.Result(
                    located = listOf(
                        "$heavyKnight\\[Group] Heavy Knight - 07 [1080p].mkv",
                    ),
                    unmapped = emptyList(),
                    duplicates = listOf(
                        LibraryHealthScan.Duplicate(
                            "Cabin Film (2010)",
                            listOf(
                                "E:\\Media\\Movies-Cabin\\Cabin Film (2010).mkv",
                                "E:\\Media\\Movies-Halloween\\Cabin Film (2010).mkv",
                            ),
                        ),
                    ),
                ),
            )
            // Scan rows were appended after the audit rows, so they come last in the card.
            LibraryHealthModel.State(rows = sections, lastChecked = checkedAt, checkedAny = true)
        }
    }
}
