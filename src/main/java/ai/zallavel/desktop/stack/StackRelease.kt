package ai.zallavel.desktop.stack

/**
 * One build of one service, pinned into the manifest. Everything needed to fetch and verify it
 * lives here.
 *
 * @param signatureUrl the detached signature, where the publisher ships one.
 * @param confirmedBy who checked the bytes before they were pinned, if anyone is recorded.
 */
data class StackRelease(
    val service: StackService,
    val version: String,
    val fileName: String,
    val url: String,
    val digest: String,
    val size: Long,
    val signatureUrl: String?,
    val confirmedBy: String?,
    /** Algorithm behind [digest] — [SHA_1] where a publisher ships no stronger hash. */
    val digestAlgorithm: String = SHA_256,
) {
    /** The artifact in the shape the fetcher takes. */
    val file: PublishedFile get() = PublishedFile(fileName, url, digest, size, digestAlgorithm)

    /**
     * Algorithm names for digestAlgorithm, carried unchanged into PublishedFile. SHA_256 is the
     * default when a release names none.
     */
    companion object {
        const val SHA_256 = "SHA-256"
        const val SHA_1 = "SHA-1"
    }
}
