/*
 * Drives the "_uni-scanCode" bridge through the example host: photo decoding with ZXing (a QR
 * code and a CODE_128 made for the run, codeFormats limiting the reader), the error paths of a
 * photo scan, the no-camera answers of scanCode and the live scan, and the register's length error.
 */
package uts.sdk.modules.DCloudUniScanCode

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.oned.Code128Writer
import com.google.zxing.qrcode.QRCodeWriter
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uts.sdk.modules.example.Host
import uts.sdk.modules.example.Recorder

/**
 * Every test boots Host first and reaches the scan module only through Host.call on Host.SCAN,
 * passing the method id.
 */
@RunWith(RobolectricTestRunner::class)
class ScanCodeTest {
    /**
     * The app's cache directory, set in setUp, where the generated PNGs and the fake image file
     * are written.
     */
    private lateinit var dir: File

    @Before
    fun setUp() {
        Host.boot()
        dir = RuntimeEnvironment.getApplication().cacheDir
    }

    /**
     * Paints the set cells of the matrix black on a white bitmap with a 20-pixel margin on every
     * side, so a 200 by 200 matrix becomes a 240 by 240 PNG. It returns the file's path.
     */
    private fun png(name: String, m: BitMatrix): String {
        val bmp = Bitmap.createBitmap(m.width + 40, m.height + 40, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.WHITE)
        for (x in 0 until m.width) for (y in 0 until m.height) if (m[x, y]) bmp.setPixel(x + 20, y + 20, Color.BLACK)
        val f = File(dir, name)
        // PNG is lossless, so the quality argument of 100 has no effect here.
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return f.path
    }

    /** Runs a photo scan; returns the finish result, or the error text prefixed with "error:". */
    private fun photo(path: String, vararg formats: String): Any? {
        val finish = Recorder("finish")
        val error = Recorder("error")
        // Id 3 takes the path, a formats array, then the finish and error callbacks. With no
        // formats given, the QR code still decodes.
        Host.call(Host.SCAN, 3, path, UTSArray(formats.toList()), finish, error)
        // Exactly one of the two callbacks must have fired by the time Host.call returns, so a
        // scan that reports both, or neither, fails here.
        assertEquals(1, finish.calls.size + error.calls.size)
        return finish.calls.firstOrNull()?.get(0) ?: "error:" + error.calls[0][0]
    }

    @Test
    fun photoDecodesQrAndHonoursCodeFormats() {
        val qr = png("qr.png", QRCodeWriter().encode("mogent://pair?k=42", BarcodeFormat.QR_CODE, 200, 200))
        assertEquals(listOf("mogent://pair?k=42", "QR_CODE"), photo(qr))
        assertEquals(listOf("mogent://pair?k=42", "QR_CODE"), photo(qr, "QR_CODE"))
        val bar = png("bar.png", Code128Writer().encode("ABC-123", BarcodeFormat.CODE_128, 300, 80))
        // A formats list that names CODE_128 among other formats still decodes the barcode, but
        // 234 shows that limiting it to QR_CODE leaves the barcode unread.
        assertEquals(listOf("ABC-123", "CODE_128"), photo(bar, "CODE_128", "EAN_13"))
        assertTrue(photo(bar, "QR_CODE").toString().startsWith("error:"))
    }

    @Test
    fun photoErrorsOnBlankNoImageAndMissingFile() {
        // An all-white image with no code, a .png name holding plain text, and a path that does
        // not exist. Each must end in the error callback, and the path is the assertion message.
        val blank = png("blank.png", BitMatrix(120, 120))
        val text = File(dir, "notes.png").apply { writeText("not an image") }.path
        for (path in listOf(blank, text, File(dir, "missing.png").path)) {
            assertTrue(path, photo(path).toString().startsWith("error:"))
        }
    }

    @Test
    fun cameraScansAnswerNoCamera() {
        val order = mutableListOf<String>()
        val options = io.dcloud.uts._uO(
            "success" to UTSCallback { order += "success" },
            "fail" to UTSCallback { order += "fail:" + (it[0] as ScanCodeFail).errMsg },
            "complete" to UTSCallback { order += "complete:" + (it[0] as ScanCodeFail).errMsg }
        )
        Host.call(Host.SCAN, 0, options)
        // With no camera, fail runs before complete, both carrying SCAN_NO_CAMERA, and success
        // never runs.
        assertEquals(listOf("fail:$SCAN_NO_CAMERA", "complete:$SCAN_NO_CAMERA"), order)
        // Id 0 with no options at all must return without throwing.
        Host.call(Host.SCAN, 0)
        val error = Recorder("error")
        // Six callbacks, with the error recorder at index 3.
        val cbs = Array(6) { if (it == 3) error else Recorder("cb$it") }
        // For the live scan, id 2 takes the formats, two numbers, a UniElement and the six
        // callbacks. Only the error callback is called, once, with SCAN_NO_CAMERA.
        Host.call(Host.SCAN, 2, UTSArray(listOf("QR_CODE")), 0, 0, UniElement(), *cbs)
        assertEquals(listOf(listOf<Any?>(SCAN_NO_CAMERA)), error.calls)
        cbs.filter { it !== error }.forEach { assertEquals(0, it.calls.size) }
        // Id 1 with true must leave scanCodeSelectionShowStatus set.
        Host.call(Host.SCAN, 1, true)
        assertTrue(scanCodeSelectionShowStatus)
    }

    @Test
    fun wrongArgumentCountGetsLengthError() {
        // Id 3 gets two arguments instead of four, so the register throws before any scan starts.
        val e = runCatching { Host.call(Host.SCAN, 3, "x.png", UTSArray<String>()) }.exceptionOrNull()
        assertTrue(e is UTSError)
        assertEquals("utsNativeProcessScanBarCodeWithPhoto parameters length error, got 2 parameters", e!!.message)
    }
}
