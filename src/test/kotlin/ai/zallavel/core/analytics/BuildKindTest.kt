/*
 * Checks BuildKind.resolve. Without env, "release" survives only when packaged. A non-null env
 * wins over both arguments, with "DEV" read as dev and an unrecognised "nightly" giving dev.
 */
package ai.zallavel.core.analytics

import kotlin.test.Test
import kotlin.test.assertEquals

class BuildKindTest {

    @Test
    fun onlyAPackagedReleaseIsReleaseUnlessTheEnvironmentSaysSo() {
        assertEquals("release", BuildKind.resolve("release", packaged = true, env = null))
        assertEquals("dev", BuildKind.resolve("release", packaged = false, env = null))
        assertEquals("dev", BuildKind.resolve("release", packaged = true, env = "DEV"))
        assertEquals("release", BuildKind.resolve("dev", packaged = false, env = "release"))
        assertEquals("dev", BuildKind.resolve("dev", packaged = true, env = "nightly"))
    }
}
