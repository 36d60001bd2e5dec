/*
 * Checks that BenshiLog.logSdkToken logs one message under BenshiEventTrack for a token, and
 * throws IllegalAccessException for a null or empty one.
 */
package app.log

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BenshiLogTest {

    @Test
    fun tokenIsLoggedAndMissingTokenThrows() {
        BenshiLog().logSdkToken("sdk-token")
        assertEquals(
            listOf("SDK Access Token received"),
            ShadowLog.getLogsForTag("BenshiEventTrack").map { it.msg })

        assertThrows(IllegalAccessException::class.java) { BenshiLog().logSdkToken(null) }
        assertThrows(IllegalAccessException::class.java) { BenshiLog().logSdkToken("") }
    }
}
