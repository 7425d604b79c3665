package ai.zallavel.desktop.settings

/** Builds the live template string — separator and bracket grouping with release tags. */
internal fun List<FilenameToken>.toTemplateString(): String {
    // Tokens Title, Year, Resolution, Source give "{Title} ({Year}) [{Resolution} {Source}]".
    val bracketed = FilenameToken.bracketedTokens
    val builder = StringBuilder()
    var inBracket = false
    forEachIndexed { index, item ->
        var part = when (item.token) {
            "{s_e_combined}" -> "S{s}E{e}"
            else -> item.token
        }
        val isRelease = item.token in bracketed
        // A non-release token closes the open group, so each run of release tokens gets its own
        // brackets.
        if (inBracket && !isRelease) { builder.append("]"); inBracket = false }
        if (isRelease) {
            part = when {
                inBracket -> " $part"
                index > 0 -> " [$part"
                else -> "[$part"
            }
            inBracket = true
        } else if (index > 0) {
            part = when (item.token) {
                "{Year}" -> " (${part})"
                "{TMDB ID}" -> " $part"
                else -> " - $part"
            }
        } else if (item.token == "{Year}") {
            part = "($part)"
        }
        builder.append(part)
    }
    if (inBracket) builder.append("]")
    return builder.toString()
}
