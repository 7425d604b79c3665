package ai.zallavel.desktop.update

/** Dotted numeric versions like "0.1.0", "1.2", "2.0.1.4". */
object AppVersion {
    /**
     * At most four segments of up to four digits each, so toInt in compare cannot overflow.
     */
    private val PATTERN = Regex("""\d{1,4}(\.\d{1,4}){0,3}""")

    fun isValid(v: String): Boolean = PATTERN.matches(v)

    /** Compares two dotted-numeric versions. Missing segments count as 0 (0.1 == 0.1.0). */
    fun compare(a: String, b: String): Int {
        // Input that fails isValid makes toInt throw here.
        val x = a.split('.').map { it.toInt() }
        val y = b.split('.').map { it.toInt() }
        val max = maxOf(x.size, y.size)
        for (i in 0 until max) {
            val d = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (d != 0) return d
        }
        return 0
    }

    /**
     * If either side is invalid, the result is false rather than an exception.
     */
    fun isNewer(candidate: String, than: String): Boolean =
        isValid(candidate) && isValid(than) && compare(candidate, than) > 0
}
