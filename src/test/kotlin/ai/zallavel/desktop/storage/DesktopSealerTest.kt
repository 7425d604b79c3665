/*
 * Checks that DesktopSealer output, a prefix, a colon and base64 bytes, opens again. It also
 * checks that open returns null rather than throwing when a byte was altered, when the purpose
 * differs, or for the payload dpapi:AAAA.
 */
package ai.zallavel.desktop.storage

import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull

/** Off Windows this takes the AES-GCM path with `<data>/sealing.key` (set ORGO_DATA_DIR for a scratch folder). */
class DesktopSealerTest {

    private val sealer = DesktopSealer("test.purpose")

    @Test
    fun aSealedValueOpensAgain() {
        val packed = sealer.seal("secret-token")
        assertNotEquals("secret-token", packed)
        // A second instance with the same purpose opens the value, so sealing is not tied to one
        // object.
        assertEquals("secret-token", DesktopSealer("test.purpose").open(packed))
    }

    @Test
    fun aTamperedValueOrAnotherPurposeDoesNotOpen() {
        val packed = sealer.seal("secret-token")
        val prefix = packed.substringBefore(':') + ":"
        val raw = Base64.getDecoder().decode(packed.removePrefix(prefix))
        // Flips the lowest bit of the last byte, which the integrity check must catch.
        raw[raw.size - 1] = (raw[raw.size - 1].toInt() xor 1).toByte()

        assertNull(sealer.open(prefix + Base64.getEncoder().encodeToString(raw)))
        assertNull(DesktopSealer("other.purpose").open(packed))
        assertNull(sealer.open("dpapi:AAAA"))
    }
}
