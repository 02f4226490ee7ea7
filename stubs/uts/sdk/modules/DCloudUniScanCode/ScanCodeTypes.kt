/*
 * Stands in for the app runtime's scanner module (package uts.sdk.modules.DCloudUniScanCode),
 * which is not to be had: the options, success and failure types that the "_uni-scanCode"
 * register builds and hands to scanCode, with only the members it uses.
 */
package uts.sdk.modules.DCloudUniScanCode

import io.dcloud.uts.UTSArray

/**
 * The options of one scanCode call, in the order the register passes them: camera only, the
 * code formats to look for, then the success, fail and complete callbacks. Any of them may be null.
 */
open class ScanCodeOptions(
    val onlyFromCamera: Boolean?,
    val scanType: UTSArray<String>?,
    val success: ((result: ScanCodeSuccess) -> Unit)?,
    val fail: ((err: ScanCodeFail) -> Unit)?,
    val complete: ((result: Any) -> Unit)?
)

/** A finished scan: the decoded text and the name of its code format (for example "QR_CODE"). */
data class ScanCodeSuccess(
    val result: String,
    val scanType: String
)

/** A scan that did not finish: a numeric code and a message saying why. */
data class ScanCodeFail(
    val errCode: Number,
    val errMsg: String
)
