package ai.zallavel.desktop

import kotlin.text.Charsets

object DesktopSecrets {
    // Each value is stored XORed with a pad of the same length; the pads here are all zero.
    private val proxyKeyEncoded = "PROXY_KEY_PLACEHOLDER".toByteArray(Charsets.UTF_8)
    private val proxyKeyPad = ByteArray(proxyKeyEncoded.size)
    private val googleClientIdEncoded = "GOOGLE_CLIENT_ID_PLACEHOLDER".toByteArray(Charsets.UTF_8)
    private val googleClientIdPad = ByteArray(googleClientIdEncoded.size)
    private val googleClientSecretEncoded = "GOOGLE_CLIENT_SECRET_PLACEHOLDER".toByteArray(Charsets.UTF_8)
    private val googleClientSecretPad = ByteArray(googleClientSecretEncoded.size)

    private fun decode(encoded: ByteArray, pad: ByteArray): String {
        // Checked first so a mismatched pad fails with IllegalArgumentException, not an index
        // error or silently ignored pad bytes.
        require(encoded.size == pad.size) { "the two arrays are different lengths, so the XOR is truncated" }
        return ByteArray(encoded.size) { (encoded[it].toInt() xor pad[it].toInt()).toByte() }.toString(Charsets.UTF_8)
    }

    /**
     * Decoded on first read and then cached, so decode runs once per value.
     */
    val proxyKey: String by lazy { decode(proxyKeyEncoded, proxyKeyPad) }

    val googleClientId: String by lazy { decode(googleClientIdEncoded, googleClientIdPad) }

    val googleClientSecret: String by lazy { decode(googleClientSecretEncoded, googleClientSecretPad) }
}
