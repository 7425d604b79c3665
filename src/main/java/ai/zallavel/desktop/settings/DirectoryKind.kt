package ai.zallavel.desktop.settings

/** What a desktop directory picker is choosing a folder for. */
enum class DirectoryKind { Movie, Series, Anime, NewMovieRule }
