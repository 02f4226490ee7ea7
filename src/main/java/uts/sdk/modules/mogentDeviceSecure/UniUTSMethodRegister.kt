/*
 * Registers one bridge handler for the mogent-device-secure module. The handler turns a numeric
 * method id and an untyped argument array into a typed call on the module's top-level functions,
 * or on MogentSpinner and MogentCodeBlock instances. Each branch first checks the exact argument
 * count and throws a UTSError that names the function, then casts every argument with as, so a
 * wrong type fails with a cast exception instead. JS callbacks arrive as UTSCallback and are
 * adapted into Kotlin function types. Function results go straight back to JS, functions without a
 * value return Unit, and an id with no branch throws.
 */
package uts.sdk.modules.mogentDeviceSecure

import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * Holds only the companion registration function and keeps no instance state.
 */
class UniUTSMethodRegister {
    companion object {
        /**
         * Must run before JS calls into this module, since until then the bridge has no handler
         * under this name. Each call registers a fresh anonymous handler under the same module
         * name.
         */
        fun registerUTSMethod() {
            // Dispatches calls from JS by method id; callbacks reuse the function cached in fnJS.
            UTSBridge.registerUTSMethod("mogent-device-secure", fun (methodId: Number, arguments: Array<Any?>): Any? {
                // methodId arrives as a generic Number, so ids are compared with numberEquals.
                // Branches are tested in order and each one returns or throws, so exactly one runs
                // per call. Renumbering a branch changes which function a given id reaches.
                if (numberEquals(methodId, 0)) {
                    // Counts are exact: a call with two arguments throws and reports "got 2
                    // parameters" rather than ignoring the extra value.
                    if (arguments.size != 1) {
                        throw UTSError("openChatWebLink parameters length error, got " + arguments.size + " parameters")
                    }
                    // as String rejects null as well as non-strings, so a missing link value fails
                    // here with a cast exception.
                    return openChatWebLink(arguments[0] as String)
                }
                if (numberEquals(methodId, 1)) {
                    // readPairingCredential is the only function here that accepts two arities.
                    // With one argument it gets a null callback; with two, the callback is adapted
                    // from arguments[1].
                    when (arguments.size) {
                        2 -> {
                            // An explicit null second argument also yields a null callback, so a
                            // two-argument call whose second value is null behaves like the
                            // one-argument form.
                            return readPairingCredential(arguments[0] as String, if (arguments[1] != null) ((arguments[1] as UTSCallback).fnJS ?: fun (p1: String){
                                (arguments[1] as UTSCallback).invoke(p1)
                                return
                            }
                            .also{
                                (arguments[1] as UTSCallback).fnJS = it
                            }) as ((String) -> Unit) else null)
                        }
                        1 -> {
                            return readPairingCredential(arguments[0] as String, null)
                        }
                        else -> {
                            // Any other count, zero or three for example, throws before anything
                            // is cast.
                            throw UTSError("readPairingCredential parameters length error, got " + arguments.size + " parameters")
                        }
                    }
                }
                if (numberEquals(methodId, 2)) {
                    if (arguments.size != 2) {
                        throw UTSError("writePairingCredential parameters length error, got " + arguments.size + " parameters")
                    }
                    // Both values are cast as non-null String, and whatever writePairingCredential
                    // returns is passed back unchanged.
                    return writePairingCredential(arguments[0] as String, arguments[1] as String)
                }
                if (numberEquals(methodId, 3)) {
                    if (arguments.size != 1) {
                        throw UTSError("removePairingCredential parameters length error, got " + arguments.size + " parameters")
                    }
                    // Takes exactly one String; its result goes back to JS as-is.
                    return removePairingCredential(arguments[0] as String)
                }
                if (numberEquals(methodId, 4)) {
                    if (arguments.size != 2) {
                        throw UTSError("queryDraftStore parameters length error, got " + arguments.size + " parameters")
                    }
                    // queryDraftStore gives no value back to JS. The call is made for the callback
                    // it receives, and the branch returns Unit afterwards.
                    queryDraftStore(arguments[0] as String, arguments[1].let {
                        // Unlike readPairingCredential, this callback is required: a null
                        // arguments[1] fails the cast to UTSCallback.
                        val cbFnRef = it as UTSCallback
                        // The first call with a given UTSCallback builds a two-String adapter that
                        // forwards both values to invoke, and also stores it in fnJS. Later calls
                        // with the same UTSCallback reuse that stored instance instead of
                        // allocating a new one.
                        cbFnRef.fnJS ?: fun (p1: String, p2: String){
                            (arguments[1] as UTSCallback).invoke(p1, p2)
                            return
                        }
                        .also{
                            cbFnRef.fnJS = it
                        }
                    } as (String, String) -> Unit)
                    return Unit
                }
                if (numberEquals(methodId, 5)) {
                    if (arguments.size != 2) {
                        throw UTSError("querySyncStore parameters length error, got " + arguments.size + " parameters")
                    }
                    // Same pattern as queryDraftStore: a String, a required two-String callback,
                    // and Unit as the result.
                    querySyncStore(arguments[0] as String, arguments[1].let {
                        val cbFnRef = it as UTSCallback
                        cbFnRef.fnJS ?: fun (p1: String, p2: String){
                            (arguments[1] as UTSCallback).invoke(p1, p2)
                            return
                        }
                        .also{
                            cbFnRef.fnJS = it
                        }
                    } as (String, String) -> Unit)
                    return Unit
                }
                if (numberEquals(methodId, 6)) {
                    if (arguments.size != 2) {
                        throw UTSError("saveAttachmentPreview parameters length error, got " + arguments.size + " parameters")
                    }
                    // saveAttachmentPreview also takes a String and a required two-String
                    // callback, and returns Unit to JS.
                    saveAttachmentPreview(arguments[0] as String, arguments[1].let {
                        val cbFnRef = it as UTSCallback
                        cbFnRef.fnJS ?: fun (p1: String, p2: String){
                            (arguments[1] as UTSCallback).invoke(p1, p2)
                            return
                        }
                        .also{
                            cbFnRef.fnJS = it
                        }
                    } as (String, String) -> Unit)
                    return Unit
                }
                if (numberEquals(methodId, 7)) {
                    if (arguments.size != 2) {
                        throw UTSError("startPreparseWorker parameters length error, got " + arguments.size + " parameters")
                    }
                    // Takes two callbacks and no plain value. arguments[0] receives a
                    // UTSJSONObject and arguments[1] takes no arguments. Each adapter is cached on
                    // its own UTSCallback, so the two never share an fnJS slot.
                    startPreparseWorker(arguments[0].let {
                        val cbFnRef = it as UTSCallback
                        cbFnRef.fnJS ?: fun (p1: UTSJSONObject){
                            (arguments[0] as UTSCallback).invoke(p1)
                            return
                        }
                        .also{
                            cbFnRef.fnJS = it
                        }
                    } as ((UTSJSONObject) -> Unit), arguments[1].let {
                        val cbFnRef = it as UTSCallback
                        // A zero-argument adapter for the second callback; it calls invoke with
                        // nothing.
                        cbFnRef.fnJS ?: fun (){
                            (arguments[1] as UTSCallback).invoke()
                            return
                        }
                        .also{
                            cbFnRef.fnJS = it
                        }
                    } as (() -> Unit))
                    return Unit
                }
                if (numberEquals(methodId, 8)) {
                    if (arguments.size != 1) {
                        throw UTSError("postPreparseWorker parameters length error, got " + arguments.size + " parameters")
                    }
                    // The single argument must already be a UTSJSONObject; any other value fails
                    // the cast.
                    return postPreparseWorker(arguments[0] as UTSJSONObject)
                }
                if (numberEquals(methodId, 9)) {
                    if (arguments.size != 0) {
                        throw UTSError("stopPreparseWorker parameters length error, got " + arguments.size + " parameters")
                    }
                    // Zero-argument branches still check the count, so stopPreparseWorker called
                    // with any argument throws rather than running.
                    return stopPreparseWorker()
                }
                if (numberEquals(methodId, 10)) {
                    if (arguments.size != 0) {
                        throw UTSError("syncStoreFileBytes parameters length error, got " + arguments.size + " parameters")
                    }
                    // Takes no arguments and returns syncStoreFileBytes's result directly.
                    return syncStoreFileBytes()
                }
                if (numberEquals(methodId, 11)) {
                    if (arguments.size != 0) {
                        throw UTSError("lanTrustMonotonic parameters length error, got " + arguments.size + " parameters")
                    }
                    // Takes no arguments; lanTrustMonotonic's result is returned unchanged.
                    return lanTrustMonotonic()
                }
                if (numberEquals(methodId, 12)) {
                    if (arguments.size != 3) {
                        throw UTSError("lanTrustNative parameters length error, got " + arguments.size + " parameters")
                    }
                    // lanTrustNative is the only function here that both receives a callback and
                    // has its own return value passed back. JS gets that result in addition to
                    // supplying the two-String callback from arguments[2].
                    return lanTrustNative(arguments[0] as String, arguments[1] as String, arguments[2].let {
                        val cbFnRef = it as UTSCallback
                        // The adapter is built from arguments[2], the third value, and forwards
                        // both Strings to its invoke.
                        cbFnRef.fnJS ?: fun (p1: String, p2: String){
                            (arguments[2] as UTSCallback).invoke(p1, p2)
                            return
                        }
                        .also{
                            cbFnRef.fnJS = it
                        }
                    } as (String, String) -> Unit)
                }
                if (numberEquals(methodId, 13)) {
                    if (arguments.size != 0) {
                        throw UTSError("syncNotificationPermission parameters length error, got " + arguments.size + " parameters")
                    }
                    // Takes no arguments; the permission result from syncNotificationPermission is
                    // returned as-is.
                    return syncNotificationPermission()
                }
                if (numberEquals(methodId, 14)) {
                    if (arguments.size != 1) {
                        throw UTSError("requestSyncNotificationPermission parameters length error, got " + arguments.size + " parameters")
                    }
                    // The Boolean adapter forwards its value to invoke. Nothing is returned to JS,
                    // so the outcome reaches JS only through that callback.
                    requestSyncNotificationPermission(arguments[0].let {
                        val cbFnRef = it as UTSCallback
                        cbFnRef.fnJS ?: fun (p1: Boolean){
                            (arguments[0] as UTSCallback).invoke(p1)
                            return
                        }
                        .also{
                            cbFnRef.fnJS = it
                        }
                    } as (Boolean) -> Unit)
                    return Unit
                }
                if (numberEquals(methodId, 15)) {
                    if (arguments.size != 5) {
                        throw UTSError("postSyncNotification parameters length error, got " + arguments.size + " parameters")
                    }
                    // All five arguments must be non-null Strings; a field passed as null fails
                    // its cast before postSyncNotification runs.
                    return postSyncNotification(arguments[0] as String, arguments[1] as String, arguments[2] as String, arguments[3] as String, arguments[4] as String)
                }
                if (numberEquals(methodId, 16)) {
                    if (arguments.size != 1) {
                        throw UTSError("onSyncNotificationTarget parameters length error, got " + arguments.size + " parameters")
                    }
                    // Registers a zero-argument callback adapter and returns Unit; the target
                    // itself is read separately through consumeSyncNotificationTarget.
                    onSyncNotificationTarget(arguments[0].let {
                        val cbFnRef = it as UTSCallback
                        cbFnRef.fnJS ?: fun (){
                            (arguments[0] as UTSCallback).invoke()
                            return
                        }
                        .also{
                            cbFnRef.fnJS = it
                        }
                    } as (() -> Unit))
                    return Unit
                }
                if (numberEquals(methodId, 17)) {
                    if (arguments.size != 0) {
                        throw UTSError("consumeSyncNotificationTarget parameters length error, got " + arguments.size + " parameters")
                    }
                    // Takes no arguments; its result goes straight back to JS.
                    return consumeSyncNotificationTarget()
                }
                if (numberEquals(methodId, 18)) {
                    if (arguments.size != 1) {
                        throw UTSError("scheduleSyncBackground parameters length error, got " + arguments.size + " parameters")
                    }
                    // as Boolean accepts only a real boolean; a number such as 0 or 1, or null,
                    // fails the cast.
                    return scheduleSyncBackground(arguments[0] as Boolean)
                }
                if (numberEquals(methodId, 19)) {
                    if (arguments.size != 1) {
                        throw UTSError("setSyncAppForeground parameters length error, got " + arguments.size + " parameters")
                    }
                    // Same Boolean rule as scheduleSyncBackground: only a true boolean passes.
                    return setSyncAppForeground(arguments[0] as Boolean)
                }
                if (numberEquals(methodId, 20)) {
                    if (arguments.size != 1) {
                        throw UTSError("markSyncPairingTrusted parameters length error, got " + arguments.size + " parameters")
                    }
                    // Takes exactly one String and returns the result of markSyncPairingTrusted.
                    return markSyncPairingTrusted(arguments[0] as String)
                }
                if (numberEquals(methodId, 21)) {
                    if (arguments.size != 0) {
                        throw UTSError("syncAppInForeground parameters length error, got " + arguments.size + " parameters")
                    }
                    // Takes no arguments; syncAppInForeground's value is returned directly.
                    return syncAppInForeground()
                }
                if (numberEquals(methodId, 22)) {
                    if (arguments.size != 0) {
                        throw UTSError("syncBackgroundStatus parameters length error, got " + arguments.size + " parameters")
                    }
                    // Takes no arguments and returns syncBackgroundStatus's result.
                    return syncBackgroundStatus()
                }
                if (numberEquals(methodId, 23)) {
                    if (arguments.size != 0) {
                        throw UTSError("syncBackgroundHealth parameters length error, got " + arguments.size + " parameters")
                    }
                    // Takes no arguments and returns syncBackgroundHealth's result unchanged.
                    return syncBackgroundHealth()
                }
                if (numberEquals(methodId, 24)) {
                    if (arguments.size != 0) {
                        throw UTSError("deviceVendor parameters length error, got " + arguments.size + " parameters")
                    }
                    // Takes no arguments and returns deviceVendor's result.
                    return deviceVendor()
                }
                if (numberEquals(methodId, 25)) {
                    if (arguments.size != 1) {
                        throw UTSError("openSystemSettings parameters length error, got " + arguments.size + " parameters")
                    }
                    // One String argument is passed through to openSystemSettings, and its result
                    // goes back to JS.
                    return openSystemSettings(arguments[0] as String)
                }
                if (numberEquals(methodId, 26)) {
                    if (arguments.size != 2) {
                        throw UTSError("setSyncKeepAlive parameters length error, got " + arguments.size + " parameters")
                    }
                    // The second value is taken as a generic Number, so any JS number passes
                    // without conversion here. Narrowing to an integer type is left to
                    // setSyncKeepAlive.
                    return setSyncKeepAlive(arguments[0] as Boolean, arguments[1] as Number)
                }
                if (numberEquals(methodId, 27)) {
                    if (arguments.size != 1) {
                        throw UTSError("ensureSyncKeepAlive parameters length error, got " + arguments.size + " parameters")
                    }
                    // Also taken as a generic Number; ensureSyncKeepAlive decides how to read it.
                    return ensureSyncKeepAlive(arguments[0] as Number)
                }
                if (numberEquals(methodId, 28)) {
                    if (arguments.size != 0) {
                        throw UTSError("syncKeepAliveState parameters length error, got " + arguments.size + " parameters")
                    }
                    // Takes no arguments and returns syncKeepAliveState's result.
                    return syncKeepAliveState()
                }
                if (numberEquals(methodId, 29)) {
                    if (arguments.size != 0) {
                        throw UTSError("appInstalledInfo parameters length error, got " + arguments.size + " parameters")
                    }
                    // Takes no arguments and returns appInstalledInfo's result.
                    return appInstalledInfo()
                }
                if (numberEquals(methodId, 30)) {
                    if (arguments.size != 2) {
                        throw UTSError("runAppUpdate parameters length error, got " + arguments.size + " parameters")
                    }
                    // runAppUpdate takes a String and a required single-String callback. It
                    // returns Unit, so progress or results reach JS only through that callback.
                    runAppUpdate(arguments[0] as String, arguments[1].let {
                        val cbFnRef = it as UTSCallback
                        cbFnRef.fnJS ?: fun (p1: String){
                            (arguments[1] as UTSCallback).invoke(p1)
                            return
                        }
                        .also{
                            cbFnRef.fnJS = it
                        }
                    } as (String) -> Unit)
                    return Unit
                }
                if (numberEquals(methodId, 31)) {
                    if (arguments.size != 0) {
                        throw UTSError("tunnelInvalidate parameters length error, got " + arguments.size + " parameters")
                    }
                    // tunnelInvalidate has no result, so the branch hands Unit back to JS
                    // explicitly.
                    tunnelInvalidate()
                    return Unit
                }
                if (numberEquals(methodId, 32)) {
                    if (arguments.size != 0) {
                        throw UTSError("installTunnelNetwork parameters length error, got " + arguments.size + " parameters")
                    }
                    // Returns Unit after installTunnelNetwork completes.
                    installTunnelNetwork()
                    return Unit
                }
                if (numberEquals(methodId, 33)) {
                    if (arguments.size != 0) {
                        throw UTSError("installCrashLog parameters length error, got " + arguments.size + " parameters")
                    }
                    // installCrashLog takes no arguments; Unit is returned once it finishes.
                    installCrashLog()
                    return Unit
                }
                if (numberEquals(methodId, 34)) {
                    if (arguments.size != 1) {
                        throw UTSError("setCrashPage parameters length error, got " + arguments.size + " parameters")
                    }
                    // setCrashPage takes one String and returns Unit.
                    setCrashPage(arguments[0] as String)
                    return Unit
                }
                if (numberEquals(methodId, 35)) {
                    if (arguments.size != 3) {
                        throw UTSError("recordJsError parameters length error, got " + arguments.size + " parameters")
                    }
                    // All three values must be Strings. A JS error field that is null or missing
                    // fails its cast before recordJsError is reached.
                    recordJsError(arguments[0] as String, arguments[1] as String, arguments[2] as String)
                    return Unit
                }
                if (numberEquals(methodId, 36)) {
                    if (arguments.size != 1) {
                        throw UTSError("crashDiagnostics parameters length error, got " + arguments.size + " parameters")
                    }
                    // The single argument is passed through as a generic Number.
                    return crashDiagnostics(arguments[0] as Number)
                }
                if (numberEquals(methodId, 37)) {
                    if (arguments.size != 0) {
                        throw UTSError("clearCrashLog parameters length error, got " + arguments.size + " parameters")
                    }
                    // clearCrashLog takes no arguments and returns Unit.
                    clearCrashLog()
                    return Unit
                }
                if (numberEquals(methodId, 38)) {
                    if (arguments.size != 0) {
                        throw UTSError("crashForTest parameters length error, got " + arguments.size + " parameters")
                    }
                    // Nothing in this handler catches exceptions, so anything thrown by
                    // crashForTest, or by any other call here, propagates out of the bridge
                    // handler.
                    crashForTest()
                    return Unit
                }
                if (numberEquals(methodId, 39)) {
                    if (arguments.size != 2) {
                        throw UTSError("shareText parameters length error, got " + arguments.size + " parameters")
                    }
                    // Both values must be Strings; shareText's result is returned to JS.
                    return shareText(arguments[0] as String, arguments[1] as String)
                }
                if (numberEquals(methodId, 40)) {
                    if (arguments.size != 1) {
                        throw UTSError("MogentSpinner.constructor parameters length error, got " + arguments.size + " parameters")
                    }
                    // Wraps the view element in a new MogentSpinner and returns the handle from
                    // registerJavaScriptClassInstance, not the object itself. The instance-method
                    // branches then expect that object back as arguments[0].
                    return UTSBridge.registerJavaScriptClassInstance(MogentSpinner(arguments[0] as UniNativeViewElement))
                }
                if (numberEquals(methodId, 41)) {
                    if (arguments.size != 1) {
                        // For instance methods arguments[0] is the receiver, so the count includes
                        // it while the message subtracts one. For example, a dispose call with the
                        // receiver plus one extra value has size 2 and reports "got 1 parameters".
                        throw UTSError("MogentSpinner.dispose parameters length error, got " + (arguments.size - 1) + " parameters")
                    }
                    // The receiver must be a MogentSpinner; passing a MogentCodeBlock or any other
                    // value fails the cast.
                    return (arguments[0] as MogentSpinner).dispose()
                }
                if (numberEquals(methodId, 42)) {
                    if (arguments.size != 1) {
                        throw UTSError("MogentCodeBlock.constructor parameters length error, got " + arguments.size + " parameters")
                    }
                    // Same construction path as MogentSpinner, but wrapping the element in a
                    // MogentCodeBlock.
                    return UTSBridge.registerJavaScriptClassInstance(MogentCodeBlock(arguments[0] as UniNativeViewElement))
                }
                if (numberEquals(methodId, 43)) {
                    // update needs the receiver plus three Strings, so size 4. With only two
                    // Strings the size is 3 and the message reports 2.
                    if (arguments.size != 4) {
                        throw UTSError("MogentCodeBlock.update parameters length error, got " + (arguments.size - 1) + " parameters")
                    }
                    return (arguments[0] as MogentCodeBlock).update(arguments[1] as String, arguments[2] as String, arguments[3] as String)
                }
                if (numberEquals(methodId, 44)) {
                    if (arguments.size != 4) {
                        throw UTSError("MogentCodeBlock.updateTable parameters length error, got " + (arguments.size - 1) + " parameters")
                    }
                    // Same shape as update (a receiver and three Strings); only the method called
                    // on the block differs.
                    return (arguments[0] as MogentCodeBlock).updateTable(arguments[1] as String, arguments[2] as String, arguments[3] as String)
                }
                if (numberEquals(methodId, 45)) {
                    if (arguments.size != 1) {
                        throw UTSError("MogentCodeBlock.dispose parameters length error, got " + (arguments.size - 1) + " parameters")
                    }
                    // dispose takes only the receiver, and its return value is passed back.
                    return (arguments[0] as MogentCodeBlock).dispose()
                }
                if (numberEquals(methodId, 46)) {
                    if (arguments.size != 0) {
                        throw UTSError("windowMetrics parameters length error, got " + arguments.size + " parameters")
                    }
                    // Takes no arguments and returns windowMetrics's result.
                    return windowMetrics()
                }
                if (numberEquals(methodId, 47)) {
                    if (arguments.size != 0) {
                        throw UTSError("enableUserRotation parameters length error, got " + arguments.size + " parameters")
                    }
                    // Takes no arguments and returns enableUserRotation's result.
                    return enableUserRotation()
                }
                if (numberEquals(methodId, 48)) {
                    if (arguments.size != 0) {
                        throw UTSError("networkDiagnostics parameters length error, got " + arguments.size + " parameters")
                    }
                    // Takes no arguments and returns networkDiagnostics's result.
                    return networkDiagnostics()
                }
                if (numberEquals(methodId, 49)) {
                    if (arguments.size != 0) {
                        throw UTSError("currentNetworkType parameters length error, got " + arguments.size + " parameters")
                    }
                    // Takes no arguments and returns currentNetworkType's result.
                    return currentNetworkType()
                }
                if (numberEquals(methodId, 50)) {
                    if (arguments.size != 0) {
                        throw UTSError("approvalsPaused parameters length error, got " + arguments.size + " parameters")
                    }
                    // Takes no arguments and returns approvalsPaused's current value.
                    return approvalsPaused()
                }
                if (numberEquals(methodId, 51)) {
                    if (arguments.size != 1) {
                        throw UTSError("setApprovalsPaused parameters length error, got " + arguments.size + " parameters")
                    }
                    // Requires a real boolean, as with the other Boolean setters.
                    return setApprovalsPaused(arguments[0] as Boolean)
                }
                if (numberEquals(methodId, 52)) {
                    if (arguments.size != 0) {
                        throw UTSError("reminderSoundSettings parameters length error, got " + arguments.size + " parameters")
                    }
                    // Takes no arguments and returns reminderSoundSettings's result.
                    return reminderSoundSettings()
                }
                if (numberEquals(methodId, 53)) {
                    if (arguments.size != 2) {
                        throw UTSError("setReminderSoundSetting parameters length error, got " + arguments.size + " parameters")
                    }
                    // Takes a String and a Boolean, in that order; swapping them fails the first
                    // cast.
                    return setReminderSoundSetting(arguments[0] as String, arguments[1] as Boolean)
                }
                if (numberEquals(methodId, 54)) {
                    if (arguments.size != 1) {
                        throw UTSError("playReminderCue parameters length error, got " + arguments.size + " parameters")
                    }
                    // playReminderCue takes one String and returns Unit.
                    playReminderCue(arguments[0] as String)
                    return Unit
                }
                // Reached only when no branch matched, for example methodId 55 or a negative id.
                // toString(10) writes the id in decimal inside the message.
                throw UTSError("methodId " + methodId.toString(10) + " not found in module mogent-device-secure")
            })
        }
    }
}
