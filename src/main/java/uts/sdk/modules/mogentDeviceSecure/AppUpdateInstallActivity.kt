/*
 * Content-URI install route of AppUpdate (API 30 and below): hands the APK's content:// URI to the
 * system package installer for a result and reports back through AppUpdate.contentConfirm and
 * AppUpdate.contentFinished.
 */
package uts.sdk.modules.mogentDeviceSecure

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Started by AppUpdate.installWithContentUri with the URI as its data. Reports "confirm" once the
 * installer is shown, then done on RESULT_OK and aborted on any other result or when no installer
 * can be started, and finishes itself.
 */
public class AppUpdateInstallActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When recreated from saved state the installer is already up; its result still arrives
        // in onActivityResult.
        if (savedInstanceState != null) return
        @Suppress("DEPRECATION")
        val install = Intent(Intent.ACTION_INSTALL_PACKAGE)
            .setData(intent.data)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .putExtra(Intent.EXTRA_RETURN_RESULT, true)
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(install, REQUEST_INSTALL)
        } catch (_: Throwable) {
            AppUpdate.contentFinished(false)
            finish()
            return
        }
        AppUpdate.contentConfirm()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        AppUpdate.contentFinished(resultCode == RESULT_OK)
        finish()
    }

    private companion object {
        const val REQUEST_INSTALL = 1
    }
}
