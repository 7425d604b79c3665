package ai.zallavel.desktop.stack

/** The digest a download is held to before it is used. */
data class FilePin(val algorithm: String, val hex: String) {
    companion object {
        /**
         * Copies the release's algorithm name and digest exactly as given, with no normalising.
         */
        internal fun of(release: StackRelease): FilePin {
            return FilePin(release.digestAlgorithm, release.digest)
        }
    }
}
