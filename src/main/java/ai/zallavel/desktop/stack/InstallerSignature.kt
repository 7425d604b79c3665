package ai.zallavel.desktop.stack

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import org.bouncycastle.openpgp.PGPCompressedData
import org.bouncycastle.openpgp.PGPException
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection
import org.bouncycastle.openpgp.PGPSignatureList
import org.bouncycastle.openpgp.PGPUtil
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider

/**
 * OpenPGP check for a download whose release publishes a detached signature.
 *
 * The keyring ships in the app's resources and must hold exactly the pinned key. An
 * unreadable signature, an unknown key or a revoked key means "does not verify".
 */
object InstallerSignature {
    /** The only key the bundled keyring may hold. */
    const val FINGERPRINT: String = "D8F3DA77AAC6741053599C136E4A2D025B7CC9A2"

    /**
     * Lazy, so a missing resource or wrong keyring fails on first verifies, and again on each
     * later access because a failed lazy is retried.
     */
    private val keyring: PGPPublicKeyRingCollection by lazy {
        val bytes = InstallerSignature::class.java.getResourceAsStream("/stack/qbittorrent-signing-key.asc")
            ?: error("qBittorrent signing key missing from the app's resources")
        // Pin the keyring itself, not just its name: the pinned fingerprint must be the
        // only key the collection carries.
        val ring = bytes.use {
            PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(it), JcaKeyFingerprintCalculator())
        }
        // Only each ring's primary key fingerprint is listed. Order and count must match exactly.
        val found = ring.keyRings.asSequence()
            .map { keyRing -> hex(keyRing.publicKey.fingerprint) }
            .toList()
        check(found == listOf(FINGERPRINT)) { "unexpected keys in the qBittorrent keyring: $found" }
        ring
    }

    /** True only when [armoredSignature] is a valid signature by the pinned key over [file]. */
    fun verifies(file: File, armoredSignature: ByteArray): Boolean {
        // Only PGP and IO errors become false. A keyring failure escapes as IllegalStateException.
        return try {
            val signatures = signatureList(armoredSignature) ?: return false
            // One good signature by the pinned key is enough, even when others in the list fail.
            signatures.any { signature ->
                val key = keyring.getPublicKey(signature.keyID) ?: return@any false
                // A revoked key's signatures are not releases, whatever their math says.
                if (key.hasRevocation()) return@any false
                signature.init(JcaPGPContentVerifierBuilderProvider(), key)
                // Streams the file in 64 KiB chunks, so large installers are never held in memory
                // whole.
                FileInputStream(file).use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        signature.update(buffer, 0, read)
                    }
                }
                signature.verify()
            }
        } catch (_: PGPException) {
            false
        } catch (_: IOException) {
            false
        }
    }

    /**
     * Accepts a bare signature packet or one wrapped in compressed data. Anything else yields
     * null.
     */
    private fun signatureList(armored: ByteArray): PGPSignatureList? {
        val factory = JcaPGPObjectFactory(PGPUtil.getDecoderStream(ByteArrayInputStream(armored)))
        return when (val first = factory.nextObject()) {
            is PGPCompressedData -> JcaPGPObjectFactory(first.dataStream).nextObject() as? PGPSignatureList
            else -> first as? PGPSignatureList
        }
    }

    /**
     * Uppercase, no separators, e.g. bytes 0x0A, 0xFF give "0AFF".
     */
    private fun hex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02X".format(it) }
}
