package ai.zallavel.desktop.stack

/**
 * One published file: where to download it and the digest and size its
 * bytes are checked against.
 */
data class PublishedFile(
    /** The file's name as published. */
    val fileName: String,
    /** Where to download it. */
    val url: String,
    /** The published digest of the file. */
    val digest: String,
    val size: Long,
    val digestAlgorithm: String = "SHA-256",
)
