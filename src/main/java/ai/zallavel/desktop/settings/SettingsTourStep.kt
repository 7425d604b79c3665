package ai.zallavel.desktop.settings

import ai.zallavel.desktop.shell.SettingsCategory

/**
 * One stop on the spotlight tour of Settings.
 */
enum class SettingsTourStep(
    /** The Settings page the step shows, or null when it shows none. */
    val category: SettingsCategory?,

    /** The targets lit together by this step. */
    val targets: List<SettingsTourTarget>,

    /** Where the user is, rendered as the bubble's breadcrumb. */
    val crumb: String,

    /** The recap entry for this step, used by the final card. */
    val recapTitle: String,

    /** The recap section that line belongs under. */
    val recapGroup: String,

    /** Lit instead of [targets] when none of them is on the page. */
    val fallbackTargets: List<SettingsTourTarget> = emptyList(),
) {
    /**
     * Declaration order is the tour order. The plan filters entries in this order and resolve
     * walks forward by ordinal, so moving an entry moves its stop. Welcome's empty recap title
     * never shows, because only spotlight steps feed the recap.
     */
    Welcome(null, emptyList(), "Welcome to ZallaVel", "", "Home"),

    // Main window

    Home(null, listOf(SettingsTourTarget.HomeResults), "Home", "the file list", "Home"),
    /**
     * With no category, Home and ImportFiles point at the main window, and isMainWindow gives them
     * no scroll targets.
     */
    ImportFiles(null, listOf(SettingsTourTarget.ImportButton), "Home › Import", "adding files", "Home"),

    // Automation

    ProcessingMode(SettingsCategory.Automation, listOf(SettingsTourTarget.ProcessingMode), "Automation › Processing Mode", "manual or automatic", "Automation"),
    /**
     * Left out of the plan in manual mode, which is why its copy says it appears with Automatic
     * mode.
     */
    WatchFolders(SettingsCategory.Automation, listOf(SettingsTourTarget.WatchFolders), "Automation › Watch Folders", "watch folders", "Automation"),

    // Filename Templates

    MovieTemplate(SettingsCategory.Naming, listOf(SettingsTourTarget.MovieTemplate), "File Naming › Filename Templates", "movie names", "File naming"),
    /**
     * Both templates are lit together. spotlit returns whichever of the two are on the page.
     */
    SeriesTemplates(
        SettingsCategory.Naming,
        listOf(SettingsTourTarget.TvShowTemplate, SettingsTourTarget.AnimeTemplate),
        "File Naming › TV Show and Anime",
        "TV show and anime names",
        "File naming",
    ),

    // Folders

    MoviesDestination(SettingsCategory.Folders, listOf(SettingsTourTarget.MoviesDestination), "Folders › Movies", "movies", "Folders"),
    /**
     * When the QuickSetup target is not on the page, the TV Shows destination row is lit instead.
     * copy() chooses between two wordings through quickSetupShown.
     */
    QuickSetup(SettingsCategory.Folders, listOf(SettingsTourTarget.QuickSetup), "Folders › TV Shows", "TV shows", "Folders", fallbackTargets = listOf(SettingsTourTarget.TvShowsDestination)),
    DuplicateHandling(SettingsCategory.Folders, listOf(SettingsTourTarget.DuplicateHandling), "Folders › Duplicate Handling", "duplicates", "Folders"),

    // Integrations

    MediaServer(SettingsCategory.Integrations, listOf(SettingsTourTarget.MediaServerInUse), "Integrations › Media Server", "media server", "Integrations", fallbackTargets = listOf(SettingsTourTarget.OtherMediaServer)),
    /**
     * Radarr and Sonarr follow MediaServer with the same group, so the three merge into one
     * Integrations recap line.
     */
    Radarr(SettingsCategory.Integrations, listOf(SettingsTourTarget.Radarr), "Integrations › Radarr", "Radarr", "Integrations"),
    Sonarr(SettingsCategory.Integrations, listOf(SettingsTourTarget.Sonarr), "Integrations › Sonarr", "Sonarr", "Integrations"),

    // Preferences & close

    LaunchAtLogin(SettingsCategory.Preferences, listOf(SettingsTourTarget.LaunchAtLogin), "Preferences › Application Behavior", "launch at login", "Preferences"),
    /**
     * Summary has an empty crumb and recap title. It is not a spotlight step, so it gets no
     * progress chip and no recap line.
     */
    Summary(null, emptyList(), "", "", "Home"),
    ;

    /** Steps that light a target, as opposed to the framing screen and the close. */
    val isSpotlight: Boolean get() = this != Welcome && this != Summary

    /** Steps that point at the main window rather than a Settings card. */
    val isMainWindow: Boolean get() = this == Welcome || this == Home || this == ImportFiles

    /** What to actually light, given which of this step's targets are on the page. */
    fun spotlit(present: Set<SettingsTourTarget>): Set<SettingsTourTarget> {
        // Kotlin's intersect keeps the order of targets. Any direct hit wins outright, so
        // fallbacks are lit only when no direct target is present. With neither present the result
        // is empty and nothing is lit.
        val direct = targets.intersect(present)
        if (direct.isNotEmpty()) return direct
        return fallbackTargets.intersect(present)
    }

    /** Everything to try scrolling to; nothing for main-window steps. */
    val scrollTargets: List<SettingsTourTarget>
        get() = if (isMainWindow) emptyList() else targets + fallbackTargets

    /**
     * Builds the text for this step and has nothing to do with copying the enum. quickSetupShown
     * matters only to QuickSetup. The plan supplies the step count and the recap.
     */
    fun copy(
        isAutomatic: Boolean,
        quickSetupShown: Boolean,
        plan: SettingsTourPlan,
    ): TourCopy = when (this) {
        // The count follows the plan: 13 steps in automatic mode, 12 in manual.
        Welcome -> TourCopy(
            "Set your library up the way you like it",
            listOf(
                TourBlock.Paragraph(
                    "In ${plan.spotlightSteps.size} short steps, the tour shows where your files are renamed, then the settings that decide what they are called and where they go. You can change any of it later.",
                ),
                TourBlock.Bullets(
                    listOf(
                        "Where renaming happens",
                        "How renaming happens",
                        "How files are named",
                        "Where movies, TV shows and anime go",
                        "What to connect",
                        "Keeping ZallaVel running",
                    ),
                ),
            ),
        )

        Home -> TourCopy(
            "Your home base",
            listOf(
                TourBlock.Paragraph(
                    "Every rename happens here. Each file you add is listed with the name it will get, and stays here once it is renamed, so you can check any of them.",
                ),
            ),
        )

        ImportFiles -> TourCopy(
            "Add files your way",
            listOf(
                TourBlock.Bullets(
                    listOf(
                        "**Import:** pick files or a whole folder.",
                        "**Drop:** drag files or folders anywhere on this window.",
                    ),
                ),
                TourBlock.Hint("Next opens Settings, where you decide how the renaming runs."),
            ),
        )

        // The mode name is read when the copy is built, so the copy must be rebuilt after the user
        // switches for the hint to show the new mode.
        ProcessingMode -> TourCopy(
            "Manual or Automatic",
            listOf(
                TourBlock.Paragraph("Pick how much you want to check before a file changes."),
                TourBlock.Bullets(
                    listOf(
                        "**Manual:** you see every new name first and approve it. Nothing moves until you say so.",
                        "**Automatic:** files are renamed and filed the moment ZallaVel recognises them. Nothing to approve.",
                    ),
                ),
                TourBlock.Hint("Try it: click Manual or Automatic. You're on **${if (isAutomatic) "Automatic" else "Manual"}**."),
            ),
        )

        WatchFolders -> TourCopy(
            "Point it at where new files land",
            listOf(
                TourBlock.Paragraph(
                    "Add the folder your new releases arrive in. ZallaVel notices each new file and handles it, so you never have to drag anything in.",
                ),
                TourBlock.Hint("Appears with Automatic mode. Add as many locations as you like."),
            ),
        )

        MovieTemplate -> TourCopy(
            "Names your media server recognises",
            listOf(
                TourBlock.Paragraph("Clean names mean the right poster, title and year in Plex or Jellyfin, every time."),
                TourBlock.Paragraph("Each name is built from tokens. Drag them into the order you want and the preview shows the result."),
                TourBlock.Hint("Movie default: **Movie Title (Year)**."),
            ),
        )

        SeriesTemplates -> TourCopy(
            "Episodes that stay in order",
            listOf(
                TourBlock.Paragraph(
                    "TV shows and anime get their own format, so every episode sorts correctly and shows its title.",
                ),
                TourBlock.Paragraph("The default, **Series - S01E01 - Episode Title**, works with Plex, Jellyfin and most players. Change it only if you have a reason to."),
            ),
        )

        MoviesDestination -> TourCopy(
            "Everything lands in the right place",
            listOf(
                TourBlock.Paragraph(
                    "Give movies, TV shows and anime a home each. After renaming, ZallaVel moves every file into its folder, so your libraries stay tidy on their own.",
                ),
                TourBlock.Hint("Turn a row on to choose its folder. Leave one off and those files stay where they are."),
            ),
        )

        // The wording depends on whether the Quick Setup card is shown.
        QuickSetup -> if (!quickSetupShown) {
            // Wording used when quickSetupShown is false. It describes turning on TV Shows and
            // choosing a grouping, instead of offering the Flat, Series and Full options.
            TourCopy(
                "Shows get folders of their own",
                listOf(
                    TourBlock.Paragraph(
                        "Turn on TV Shows and choose its folder. Then pick how episodes are grouped: one folder for everything, one per show, or one per show and season.",
                    ),
                ),
            )
        } else {
            TourCopy(
                "One folder per show, or per season",
                listOf(
                    TourBlock.Bullets(
                        listOf(
                            "**Flat:** every episode in one folder.",
                            "**Series:** a folder for each show.",
                            "**Full:** a folder for each show, then each season. Best for big libraries.",
                        ),
                    ),
                    TourBlock.Hint("Try it: pick one and the preview updates."),
                ),
            )
        }

        DuplicateHandling -> TourCopy(
            "Never end up with two copies",
            listOf(
                TourBlock.Paragraph("When a file with the same name is already there:"),
                TourBlock.Bullets(
                    listOf(
                        "**Keep Best:** keeps the better quality one.",
                        "**Keep Both:** keeps both and numbers the new one.",
                        "**Always Replace:** the new one wins.",
                    ),
                ),
            ),
        )

        MediaServer -> TourCopy(
            "New files appear in your library",
            listOf(
                TourBlock.Paragraph(
                    "Connect Plex and ZallaVel asks it to refresh after every move, checks what you already have, and matches your folders to its libraries.",
                ),
                TourBlock.Paragraph("Your household watches from the server you connect here, Plex or Jellyfin."),
            ),
        )

        Radarr -> TourCopy(
            "Ask for a movie, and it arrives",
            listOf(
                TourBlock.Paragraph(
                    "Connect **Radarr**, and any movie your household requests arrives in the quality you set, named and filed for you.",
                ),
                TourBlock.Hint("Needs your Radarr server's address and API key."),
            ),
        )

        Sonarr -> TourCopy(
            "Series arrive the same way",
            listOf(
                TourBlock.Paragraph(
                    "Connect **Sonarr** for TV shows and anime. Every new episode of a series your household follows is found, named and filed.",
                ),
                TourBlock.Hint("Needs your Sonarr server's address and API key."),
            ),
        )

        LaunchAtLogin -> TourCopy(
            "Keep ZallaVel running",
            listOf(
                TourBlock.Paragraph(
                    "Turn on **Launch ZallaVel at login** and the app is always open, so every new file is picked up and renamed, even after your PC restarts.",
                ),
                TourBlock.Hint("Try it: click the switch."),
            ),
        )

        // The bullets come from the plan's recap, for example "**Folders:** movies, TV shows,
        // duplicates". In automatic mode the Automation line also lists watch folders.
        Summary -> TourCopy(
            "You've seen the whole tour",
            listOf(
                TourBlock.Paragraph("Every setting saves as you change it, and you can come back to any of them in Settings."),
                TourBlock.Bullets(plan.recapLines),
                TourBlock.Hint("Replay it from **Troubleshooting** › **Take the Tour Again**."),
            ),
        )
    }
}
