/*
 * Stands in for the app runtime's scanner module (package uts.sdk.modules.DCloudUniScanCode),
 * which is not to be had: the four functions the "_uni-scanCode" register calls. The camera is a
 * device and there is none here, so scanCode and the live scan answer that no camera is
 * available; a photo is decoded for real, with BitmapFactory pixels fed to ZXing.
 */
package uts.sdk.modules.DCloudUniScanCode

import android.graphics.BitmapFactory
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.ReaderException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uts.UTSArray

/** Code of the failure every camera scan ends with here. */
const val SCAN_NO_CAMERA_CODE = 1

/** Message of the failure every camera scan ends with here. */
const val SCAN_NO_CAMERA = "no camera available"

/** Last flag given to setScanCodeSelectionShowStatus. */
var scanCodeSelectionShowStatus: Boolean = false
    private set

/**
 * Would open the camera scanner. With no camera it calls fail and then complete with the same
 * ScanCodeFail; null options (or absent callbacks) mean nobody hears of it.
 */
fun scanCode(options: ScanCodeOptions?) {
    val err = ScanCodeFail(SCAN_NO_CAMERA_CODE, SCAN_NO_CAMERA)
    options?.fail?.invoke(err)
    options?.complete?.invoke(err)
}

/** Keeps whether the scanner shows its selection (album) control. */
fun setScanCodeSelectionShowStatus(show: Boolean) {
    scanCodeSelectionShowStatus = show
}

/** Would start the live camera scan inside clipRect. With no camera it calls error only. */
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
    error(SCAN_NO_CAMERA)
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
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
    bitmap.recycle()
    val hints = HashMap<DecodeHintType, Any>()
    val formats = BarcodeFormat.entries.filter { codeFormats.contains(it.name) }
    if (formats.isNotEmpty()) {
        hints[DecodeHintType.POSSIBLE_FORMATS] = formats
    }
    val result = try {
        MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), hints)
    } catch (e: ReaderException) {
        error("no code found in image: $photoPath")
        return
    }
    finish(UTSArray(listOf<Any>(result.text, result.barcodeFormat.name)))
}
