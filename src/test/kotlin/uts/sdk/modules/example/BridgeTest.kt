/*
 * Checks the bridge registers' own errors through Host: a wrong argument count or an unknown
 * method id throws a UTSError whose message names the method or the module. The second test then
 * runs Example over example/calls.txt and checks that it printed those errors and a call's result
 * to System.out.
 */
package uts.sdk.modules.example

import io.dcloud.uts.UTSError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * Returns the UTSError message, or "no error" when the call returns normally; any other
     * exception is not caught and fails the test.
     */
    private fun error(module: String, id: Int, vararg args: Any?): String =
        try { Host.call(module, id, *args); "no error" } catch (e: UTSError) { e.message!! }

    @Test
    fun registersAnswerArgumentCountAndUnknownIds() {
        Host.boot()
        // Id 0 is given two arguments and id 1 three, and each message reports the count it got.
        assertEquals("openChatWebLink parameters length error, got 2 parameters", error(Host.MODULE, 0, "a", "b"))
        assertEquals("readPairingCredential parameters length error, got 3 parameters", error(Host.MODULE, 1, "a", null, null))
        assertEquals("methodId 55 not found in module mogent-device-secure", error(Host.MODULE, 55))
        assertEquals("methodId 4 not found in module _uni-scanCode", error(Host.SCAN, 4))
    }

    @Test
    fun exampleRunsItsCallsFile() {
        val out = ByteArrayOutputStream()
        val saved = System.out
        // System.out is swapped for a buffer so Example's printout can be read back, and the
        // finally block puts the saved stream back even when run throws.
        System.setOut(PrintStream(out, true))
        try {
            // Example takes its call list from the example.calls property, and the path is
            // relative to the test's working directory.
            System.setProperty("example.calls", File("example/calls.txt").path)
            Example().run()
        } finally {
            System.setOut(saved)
        }
        val text = out.toString()
        assertTrue(text, text.contains("!! UTSError: openChatWebLink parameters length error, got 0 parameters"))
        assertTrue(text, text.contains("not found in module mogent-device-secure"))
        // The "[1] ... 24 -> ..." line checks a call's printed result, not only its errors.
        assertTrue(text, text.contains("[1] mogent-device-secure 24 -> \"robolectric\""))
    }
}
