/*
 * Checks WindowsToast.categoryFrom: only the form zallavel:CATEGORY/ yields a category, while
 * lowercase without the slash, a bare name or null yields null.
 */
package ai.zallavel.desktop.platform

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class WindowsToastTest {

    @Test
    fun onlyAToastLaunchArgumentYieldsACategory() {
        assertEquals("APP_UPDATE", WindowsToast.categoryFrom("zallavel:APP_UPDATE/"))
        assertNull(WindowsToast.categoryFrom("zallavel:app_update"))
        assertNull(WindowsToast.categoryFrom("APP_UPDATE"))
        assertNull(WindowsToast.categoryFrom(null))
    }
}
