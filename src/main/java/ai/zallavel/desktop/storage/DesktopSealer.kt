package ai.zallavel.desktop.storage

import ai.zallavel.core.identity.SecretSealer
import ai.zallavel.desktop.platform.BoundedProcess
import com.sun.jna.platform.win32.Crypt32Util
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Seals secrets to the OS so a config file never holds a token in the
 * clear.
 *
 * The mechanism is platform-keyed:
 * - **Windows**: DPAPI (`CryptProtectData`), user-scope — only this
 *   Windows account on this machine can reopen it.
 * - **macOS**: AES-GCM with a key held in the login Keychain.
 * - **Elsewhere**: AES-GCM with a key file in the data directory.
 *
 * Sealed values carry a short prefix so a value written by the other OS
 * is recognised and treated as "not sealed here" rather than garbage.
 * Open failures return null instead of throwing.
 */
class DesktopSealer(

    /** Mixed in as AES-GCM additional data, so a sealed token cannot be
     * replayed into a different field of the same file. */
    private val purpose: String,
) : SecretSealer {

    override fun seal(plaintext: String): String =
        if (DesktopPlatform.isWindows) {
            PREFIX_DPAPI + base64(
                Crypt32Util.cryptProtectData(plaintext.toByteArray(Charsets.UTF_8)),
            )
        } else {
            PREFIX_AES + aesSeal(plaintext)
        }

    override fun open(packed: String): String? = try {
        when {
            // A DPAPI value read on macOS or Linux falls to else and gives null instead of an
            // attempt to decrypt it.
            packed.startsWith(PREFIX_DPAPI) && DesktopPlatform.isWindows ->
                String(
                    Crypt32Util.cryptUnprotectData(
                        Base64.getDecoder().decode(packed.removePrefix(PREFIX_DPAPI)),
                    ),
                    Charsets.UTF_8,
                )

            packed.startsWith(PREFIX_AES) && !DesktopPlatform.isWindows ->
                aesOpen(packed.removePrefix(PREFIX_AES))

            else -> null
        }
    } catch (_: GeneralSecurityException) {
        null
    } catch (_: IllegalArgumentException) {
        null
    } catch (_: RuntimeException) {
        // Sealed by another account, or the keychain entry is gone.
        null
    }

    private fun aesSeal(plaintext: String): String {
        // Each seal gets a fresh random IV, since GCM must never reuse an IV under one key.
        val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, iv))
        cipher.updateAAD(purpose.toByteArray(Charsets.UTF_8))
        // The layout is the 12-byte IV followed by the ciphertext and its 16-byte tag; aesOpen
        // splits the value at IV_BYTES.
        return base64(iv + cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8)))
    }

    private fun aesOpen(packed: String): String {
        val raw = Base64.getDecoder().decode(packed)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The IV is the first 12 decoded bytes; a value shorter than that throws
        // IllegalArgumentException, which open turns into null.
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(),
            GCMParameterSpec(TAG_BITS, raw, 0, IV_BYTES),
        )
        // This must match the purpose used when sealing; any other purpose fails the tag check,
        // and open returns null.
        cipher.updateAAD(purpose.toByteArray(Charsets.UTF_8))
        return String(
            cipher.doFinal(raw, IV_BYTES, raw.size - IV_BYTES),
            Charsets.UTF_8,
        )
    }

    private fun key(): SecretKeySpec =
        SecretKeySpec(Base64.getDecoder().decode(sealingKey), "AES")

    private companion object {
        const val PREFIX_DPAPI = "dpapi:"
        const val PREFIX_AES = "aes:"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val TAG_BITS = 128
        const val KEY_BYTES = 32
        const val KEYCHAIN_SERVICE = "ai.zallavel.desktop"
        const val KEYCHAIN_ACCOUNT = "sealing-key"

        /** Deadline for security(1), so a locked or prompting keychain
         * fails instead of hanging. */
        const val SECURITY_TIMEOUT_SECONDS = 20L

        fun base64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

        fun freshKey(): String =
            base64(ByteArray(KEY_BYTES).also { SecureRandom().nextBytes(it) })

        /**
         * The AES sealing key, resolved once: on macOS a random AES-256
         * key per user kept in the login Keychain, elsewhere a key file.
         */
        val sealingKey: String by lazy {
            // lazy does not cache a failure here, so the next seal or open tries again.
            if (DesktopPlatform.isMac) keychainKey() else fileKey()
        }

        fun keychainKey(): String {
            security("find-generic-password", "-s", KEYCHAIN_SERVICE, "-a", KEYCHAIN_ACCOUNT, "-w")
                ?.let { return it }
            val fresh = freshKey()
            // -U updates an existing item. The command goes through stdin so the key stays out of
            // the process list. A refused write throws, so seal fails instead of using a key that
            // was never stored.
            check(
                securityStdin(
                    "add-generic-password -s $KEYCHAIN_SERVICE -a $KEYCHAIN_ACCOUNT -w $fresh -U",
                ) && security(
                    "find-generic-password", "-s", KEYCHAIN_SERVICE, "-a", KEYCHAIN_ACCOUNT, "-w",
                )?.trim() == fresh,
            ) { "The login Keychain refused the sealing key" }
            return fresh
        }

        /** Returns the output of /usr/bin/security, or null unless it
         * exited with 0. */
        fun security(vararg args: String): String? {
            val result = BoundedProcess.run(
                listOf("/usr/bin/security") + args,
                SECURITY_TIMEOUT_SECONDS,
                false,
            )
            return if (result.exit == 0) result.output else null
        }

        /** Runs one security(1) command read from stdin, so its arguments
         * stay out of the process list. False if it did not finish in time. */
        private fun securityStdin(command: String): Boolean {
            val process = ProcessBuilder("/usr/bin/security", "-i")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            process.outputStream.bufferedWriter().use { it.write(command + "\n") }
            if (process.waitFor(SECURITY_TIMEOUT_SECONDS, TimeUnit.SECONDS)) return true
            process.destroyForcibly()
            return false
        }

        /** Fallback outside macOS: a 0600 key file in the data
         * directory. This is platform isolation, not a secret boundary. */
        fun fileKey(): String {
            val file = File(DesktopPlatform.dataDirectory, "sealing.key")
            // Trimmed so a trailing newline in the file does not break Base64 decoding.
            if (file.exists()) return file.readText().trim()
            val fresh = freshKey()
            // The file gets owner-only permissions as it is created, so the key is never written
            // under a wider mode. Creation fails if the file appeared in the meantime.
            Files.createFile(
                file.toPath(),
                PosixFilePermissions.asFileAttribute(
                    PosixFilePermissions.fromString("rw-------"),
                ),
            )
            file.writeText(fresh)
            return fresh
        }
    }
}
