/*
 * Stands in for the app runtime's scanner module (package uts.sdk.modules.DCloudUniScanCode),
 * which is not to be had: the four functions the "_uni-scanCode" register calls. The camera is a
 * device: it sees the picture that the host part gives it (cameraPicture), and with none scanCode
 * and the live scan answer that no camera is available. What the camera sees, and a photo, are
 * decoded for real, with BitmapFactory pixels fed to ZXing.
 */
package uts.sdk.modules.DCloudUniScanCode

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.ReaderException
import com.google.zxing.Result
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uts.UTSArray

/** Code of the failure a camera scan ends with when there is no camera. */
const val SCAN_NO_CAMERA_CODE = 1

/** Message of the failure a camera scan ends with when there is no camera. */
const val SCAN_NO_CAMERA = "no camera available"

/** Code of the failure of a camera scan whose picture holds no code. */
const val SCAN_NO_CODE_CODE = 2

/** Message of the failure of a camera scan whose picture holds no code. */
const val SCAN_NO_CODE = "no code in view"

/** The image file the camera sees; null when there is no camera. */
@Volatile
var cameraPicture: String? = null

/** The code of one of codeFormats in what the camera sees; null when it sees no code. */
private fun inView(picture: String, codeFormats: UTSArray<String>): Result? =
    BitmapFactory.decodeFile(picture)?.let { decode(it, codeFormats) }

/** Last flag given to setScanCodeSelectionShowStatus. */
var scanCodeSelectionShowStatus: Boolean = false
    private set

/**
 * Scans what the camera sees for the formats of scanType (any, when none is given): calls success
 * and then complete with the ScanCodeSuccess; with no camera, or no code in view, fail and then
 * complete with the same ScanCodeFail. Null options (or absent callbacks) mean nobody hears of it.
 */
fun scanCode(options: ScanCodeOptions?) {
    val picture = cameraPicture
    val found = picture?.let { inView(it, options?.scanType ?: UTSArray()) }
    val outcome: Any = when {
        picture == null -> ScanCodeFail(SCAN_NO_CAMERA_CODE, SCAN_NO_CAMERA)
        found == null -> ScanCodeFail(SCAN_NO_CODE_CODE, SCAN_NO_CODE)
        else -> ScanCodeSuccess(found.text, found.barcodeFormat.name).also { options?.success?.invoke(it) }
    }
    if (outcome is ScanCodeFail) options?.fail?.invoke(outcome)
    options?.complete?.invoke(outcome)
}

/** Keeps whether the scanner shows its selection (album) control. */
fun setScanCodeSelectionShowStatus(show: Boolean) {
    scanCodeSelectionShowStatus = show
}

/**
 * Starts the live camera scan inside clipRect: calls onReady, then finish with [text, format name]
 * when a code of codeFormats (any, when none is given) is in view, or barCoderFail(true) when none
 * is. With no camera it calls error only.
 */
fun utsNativeProcessScanBarCode(
    codeFormats: UTSArray<String>,
    clipX: Number,
    clipY: Number,
    clipRect: UniElement,
    barCoderFail: (result: Boolean) -> Unit,
    finish: (result: UTSArray<Any>) -> Unit,
    cancel: (result: UTSArray<Any>) -> Unit,
    error: (result: String) -> Unit,
    onReady: () -> Unit,
    resetScan: (result: Boolean) -> Unit
) {
    val picture = cameraPicture ?: return error(SCAN_NO_CAMERA)
    onReady()
    val found = inView(picture, codeFormats) ?: return barCoderFail(true)
    finish(UTSArray(listOf<Any>(found.text, found.barcodeFormat.name)))
}

/**
 * Decodes the code in the image at photoPath, looking only for the formats named in codeFormats
 * (ZXing BarcodeFormat names, as the result reports them) when any is given. Calls finish with
 * [text, format name], or error when the file cannot be read as an image or holds no code.
 */
fun utsNativeProcessScanBarCodeWithPhoto(
    photoPath: String,
    codeFormats: UTSArray<String>,
    finish: (result: UTSArray<Any>) -> Unit,
    error: (result: String) -> Unit
) {
    val bitmap = BitmapFactory.decodeFile(photoPath)
    if (bitmap == null) {
        error("cannot read image: $photoPath")
        return
    }
    val result = decode(bitmap, codeFormats)
    if (result == null) {
        error("no code found in image: $photoPath")
        return
    }
    finish(UTSArray(listOf<Any>(result.text, result.barcodeFormat.name)))
}

/**
 * The code of one of codeFormats (any, when none is given) in the bitmap, which it recycles; null
 * when it holds none.
 */
private fun decode(bitmap: Bitmap, codeFormats: UTSArray<String>): Result? {
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
    bitmap.recycle()
    val hints = HashMap<DecodeHintType, Any>()
    val formats = BarcodeFormat.entries.filter { codeFormats.contains(it.name) }
    if (formats.isNotEmpty()) {
        hints[DecodeHintType.POSSIBLE_FORMATS] = formats
    }
    return try {
        MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), hints)
    } catch (e: ReaderException) {
        null
    }
}
