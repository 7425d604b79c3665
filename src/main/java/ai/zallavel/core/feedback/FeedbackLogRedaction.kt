package ai.zallavel.core.feedback

/** Strips what names the person or their library from a log before it is attached to a report. */
object FeedbackLogRedaction {
    private val email = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
    private val bearer = Regex("(?i)(bearer\\s+|token[=:]\\s*|api[_-]?key[=:]\\s*)[A-Za-z0-9._~+/=-]+")

    /**
     * [tail] joined by newlines, with library [roots] replaced by `<library>`, [homeDir] by `~`,
     * [knownTitles] (three characters or longer) by `<title>`, and e-mail addresses, bearer tokens
     * and API keys blanked.
     */
    fun redact(tail: List<String>, homeDir: String, roots: List<String>, knownTitles: List<String>): String {
        val titles = knownTitles.filter { it.length >= MIN_TITLE }.sortedByDescending { it.length }
        val paths = roots.filter { it.isNotEmpty() }.sortedByDescending { it.length }
        return tail.joinToString("\n") { line ->
            var out = line
            for (root in paths) out = out.replace(root, "<library>", ignoreCase = true)
            if (homeDir.isNotEmpty()) out = out.replace(homeDir, "~", ignoreCase = true)
            for (title in titles) out = out.replace(title, "<title>", ignoreCase = true)
            out = email.replace(out, "<email>")
            bearer.replace(out) { it.groupValues[1] + "<redacted>" }
        }
    }

    private const val MIN_TITLE = 3
}
