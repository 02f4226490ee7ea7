/*
 * Entry functions 29-30 of the bridge: appInstalledInfo returns AppUpdate.installedInfo's JSON for
 * the app, runAppUpdate starts AppUpdate.run, which reports every state to cb as JSON text.
 */
package uts.sdk.modules.mogentDeviceSecure

import io.dcloud.uts.UTSAndroid

fun appInstalledInfo(): String = AppUpdate.installedInfo(UTSAndroid.getAppContext()!!)

/**
 * input is the update's JSON {url, size, sha256, versionCode, signerSha256}.
 */
fun runAppUpdate(input: String, cb: (String) -> Unit) {
    AppUpdate.run(UTSAndroid.getAppContext()!!, input, cb)
}
