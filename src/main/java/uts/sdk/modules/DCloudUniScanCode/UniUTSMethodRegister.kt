/*
 * Registers a single bridge handler for the module "_uni-scanCode" that takes calls from JS by
 * numeric method id (0 to 3) and forwards them to scanCode, setScanCodeSelectionShowStatus,
 * utsNativeProcessScanBarCode or utsNativeProcessScanBarCodeWithPhoto. Arguments arrive as an
 * untyped Array<Any?>. Each branch first checks the exact argument count, then casts the arguments
 * by position and turns UTSCallback objects into Kotlin function values. createUTSScanCodeOptions
 * does the same conversion for the JSON options object that scanCode takes. A wrong count or an
 * unknown id throws UTSError, and an argument of the wrong type fails its cast before any target
 * method runs.
 */
package uts.sdk.modules.DCloudUniScanCode

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * Carries no instance state, and all members sit in the companion object. Callers reach them
 * through the class name, as the dispatcher does with
 * UniUTSMethodRegister.createUTSScanCodeOptions.
 */
open class UniUTSMethodRegister {
    companion object {
        // Each JS callback caches its Kotlin wrapper in fnJS so the same function is reused on later calls.
        fun createUTSScanCodeOptions(param_options: UTSJSONObject): ScanCodeOptions {
            // Arguments go to ScanCodeOptions by position: onlyFromCamera, scanType, success,
            // fail, complete. A callback counts as absent when its key is missing or its value is
            // null, and that field then becomes null.
            return ScanCodeOptions(
                param_options.get("onlyFromCamera") as kotlin.Boolean?,
                param_options.get("scanType") as UTSArray<kotlin.String>?,
                (if (param_options.hasOwnProperty("success") && param_options.get("success") != null) {
                    // The wrapper captures this options object and looks up "success" again each
                    // time it fires. Because the wrapper is stored on the callback itself,
                    // building options again from another object that holds the same UTSCallback
                    // returns the first wrapper.
                    if ((param_options.get("success") as UTSCallback).fnJS == null) {
                        (param_options.get("success") as UTSCallback).fnJS = { result: ScanCodeSuccess ->
                            (param_options.get("success") as UTSCallback).invoke(result)
                        }
                    }
                    (param_options.get("success") as UTSCallback).fnJS
                } else {
                    // Leaving success out is allowed, and the options then carry no success
                    // handler.
                    null
                }) as ((result: ScanCodeSuccess) -> Unit)?,
                (if (param_options.hasOwnProperty("fail") && param_options.get("fail") != null) {
                    // Built the same way as the success wrapper, but it passes a ScanCodeFail to
                    // the JS callback.
                    if ((param_options.get("fail") as UTSCallback).fnJS == null) {
                        (param_options.get("fail") as UTSCallback).fnJS = { err: ScanCodeFail ->
                            (param_options.get("fail") as UTSCallback).invoke(err)
                        }
                    }
                    (param_options.get("fail") as UTSCallback).fnJS
                } else {
                    null
                }) as ((err: ScanCodeFail) -> Unit)?,
                (if (param_options.hasOwnProperty("complete") && param_options.get("complete") != null) {
                    // The complete wrapper takes kotlin.Any, so any result value goes straight to
                    // the JS callback.
                    if ((param_options.get("complete") as UTSCallback).fnJS == null) {
                        (param_options.get("complete") as UTSCallback).fnJS = { result: kotlin.Any ->
                            (param_options.get("complete") as UTSCallback).invoke(result)
                        }
                    }
                    (param_options.get("complete") as UTSCallback).fnJS
                } else {
                    null
                }) as ((result: kotlin.Any) -> Unit)?
            )
        }

        /**
         * Every call from JS to "_uni-scanCode" goes through this one lambda, and methodId chooses
         * the branch. JS calls to the module reach Kotlin only after this registration has run.
         */
        fun registerUTSMethod() {
            UTSBridge.registerUTSMethod("_uni-scanCode") { methodId: Number, args: Array<Any?> ->
                if (methodId.numberEquals(0)) {
                    // Declared without a value because only the one-argument branch assigns it.
                    // The zero-argument branch calls scanCode without reading it.
                    val param_options: ScanCodeOptions?
                    when (args.size) {
                        0 -> scanCode(null)
                        1 -> {
                            // A non-null first argument must be a UTSJSONObject, or the cast
                            // throws.
                            param_options = when (val rawOptions = args.get(0)) {
                                null -> null
                                else -> UniUTSMethodRegister.createUTSScanCodeOptions(rawOptions as UTSJSONObject)
                            }
                            scanCode(param_options)
                        }
                        else -> throw UTSError("scanCode parameters length error, got ${args.size} parameters");
                    }
                } else if (methodId.numberEquals(1)) {
                    // Method id 1 needs exactly one argument.
                    val param_show: kotlin.Boolean
                    when (args.size) {
                        1 -> {
                            // The argument must be a non-null Boolean. Otherwise the cast throws
                            // and setScanCodeSelectionShowStatus is never called.
                            param_show = args.get(0) as kotlin.Boolean
                            setScanCodeSelectionShowStatus(param_show)
                        }
                        else -> throw UTSError("setScanCodeSelectionShowStatus parameters length error, got ${args.size} parameters");
                    }
                } else if (methodId.numberEquals(2)) {
                    val param_codeFormats: UTSArray<kotlin.String>
                    val param_clipX: Number
                    val param_clipY: Number
                    val param_clipRect: UniElement
                    val param_barCoderFail: (result: kotlin.Boolean) -> Unit
                    val param_finish: (result: UTSArray<kotlin.Any>) -> Unit
                    val param_cancel: (result: UTSArray<kotlin.Any>) -> Unit
                    val param_error: (result: kotlin.String) -> Unit
                    val param_onReady: () -> Unit
                    val param_resetScan: (result: kotlin.Boolean) -> Unit
                    // Method id 2 needs exactly 10 arguments. Any other count, such as 9, throws
                    // the length error with the count shown.
                    when (args.size) {
                        // Fixed positions: 0 formats, 1 clipX, 2 clipY, 3 clipRect element, then
                        // six callbacks at indices 4 to 9 in the order barCoderFail, finish,
                        // cancel, error, onReady, resetScan. All callbacks are required, so a null
                        // at any of those indices fails the UTSCallback cast.
                        10 -> {
                            param_codeFormats = args.get(0) as UTSArray<kotlin.String>
                            param_clipX = args.get(1) as Number
                            param_clipY = args.get(2) as Number
                            param_clipRect = args.get(3) as UniElement
                            // Each callback reuses its cached wrapper in fnJS, creating it on first use.
                            param_barCoderFail = if ((args.get(4) as UTSCallback).fnJS == null) {
                                (fun(result: kotlin.Boolean) {
                                    (args.get(4) as UTSCallback).invoke(result)
                                }).also { (args.get(4) as UTSCallback).fnJS = it }
                            } else {
                                (args.get(4) as UTSCallback).fnJS as (result: kotlin.Boolean) -> Unit
                            }
                            // When a cached wrapper already exists, it is cast back to the
                            // expected function type instead of being built again. The same
                            // callback object therefore yields the same function instance on every
                            // call.
                            param_finish = if ((args.get(5) as UTSCallback).fnJS == null) {
                                (fun(result: UTSArray<kotlin.Any>) {
                                    (args.get(5) as UTSCallback).invoke(result)
                                }).also { (args.get(5) as UTSCallback).fnJS = it }
                            } else {
                                (args.get(5) as UTSCallback).fnJS as (result: UTSArray<kotlin.Any>) -> Unit
                            }
                            param_cancel = if ((args.get(6) as UTSCallback).fnJS == null) {
                                (fun(result: UTSArray<kotlin.Any>) {
                                    (args.get(6) as UTSCallback).invoke(result)
                                }).also { (args.get(6) as UTSCallback).fnJS = it }
                            } else {
                                (args.get(6) as UTSCallback).fnJS as (result: UTSArray<kotlin.Any>) -> Unit
                            }
                            param_error = if ((args.get(7) as UTSCallback).fnJS == null) {
                                (fun(result: kotlin.String) {
                                    (args.get(7) as UTSCallback).invoke(result)
                                }).also { (args.get(7) as UTSCallback).fnJS = it }
                            } else {
                                (args.get(7) as UTSCallback).fnJS as (result: kotlin.String) -> Unit
                            }
                            // onReady is the only callback that takes no parameter, so its wrapper
                            // calls invoke() with no arguments.
                            param_onReady = if ((args.get(8) as UTSCallback).fnJS == null) {
                                (fun() {
                                    (args.get(8) as UTSCallback).invoke()
                                }).also { (args.get(8) as UTSCallback).fnJS = it }
                            } else {
                                (args.get(8) as UTSCallback).fnJS as () -> Unit
                            }
                            param_resetScan = if ((args.get(9) as UTSCallback).fnJS == null) {
                                (fun(result: kotlin.Boolean) {
                                    (args.get(9) as UTSCallback).invoke(result)
                                }).also { (args.get(9) as UTSCallback).fnJS = it }
                            } else {
                                (args.get(9) as UTSCallback).fnJS as (result: kotlin.Boolean) -> Unit
                            }
                            // The call happens only after all ten values are converted, so a bad
                            // argument at any position stops it before native scanning starts.
                            utsNativeProcessScanBarCode(param_codeFormats, param_clipX, param_clipY, param_clipRect, param_barCoderFail, param_finish, param_cancel, param_error, param_onReady, param_resetScan)
                        }
                        else -> throw UTSError("utsNativeProcessScanBarCode parameters length error, got ${args.size} parameters");
                    }
                } else if (methodId.numberEquals(3)) {
                    val param_photoPath: kotlin.String
                    val param_codeFormats: UTSArray<kotlin.String>
                    val param_finish: (result: UTSArray<kotlin.Any>) -> Unit
                    val param_error: (result: kotlin.String) -> Unit
                    // Method id 3 needs exactly 4 arguments: photo path, formats, finish callback
                    // and error callback.
                    when (args.size) {
                        4 -> {
                            param_photoPath = args.get(0) as kotlin.String
                            param_codeFormats = args.get(1) as UTSArray<kotlin.String>
                            // Uses the same wrapper caching as the camera branch. A UTSCallback
                            // reused across photo scans keeps its first wrapper.
                            param_finish = if ((args.get(2) as UTSCallback).fnJS == null) {
                                (fun(result: UTSArray<kotlin.Any>) {
                                    (args.get(2) as UTSCallback).invoke(result)
                                }).also { (args.get(2) as UTSCallback).fnJS = it }
                            } else {
                                (args.get(2) as UTSCallback).fnJS as (result: UTSArray<kotlin.Any>) -> Unit
                            }
                            param_error = if ((args.get(3) as UTSCallback).fnJS == null) {
                                (fun(result: kotlin.String) {
                                    (args.get(3) as UTSCallback).invoke(result)
                                }).also { (args.get(3) as UTSCallback).fnJS = it }
                            } else {
                                (args.get(3) as UTSCallback).fnJS as (result: kotlin.String) -> Unit
                            }
                            // Unlike method id 2, there are no clip values, element, or ready,
                            // cancel and reset callbacks here, only the path, formats and two
                            // result callbacks.
                            utsNativeProcessScanBarCodeWithPhoto(param_photoPath, param_codeFormats, param_finish, param_error)
                        }
                        else -> throw UTSError("utsNativeProcessScanBarCodeWithPhoto parameters length error, got ${args.size} parameters");
                    }
                } else {
                    // The id is printed in base 10, so methodId 4 gives "methodId 4 not found in
                    // module _uni-scanCode".
                    throw UTSError("methodId ${methodId.toString(10)} not found in module _uni-scanCode");
                }
            }
        }
    }
}
