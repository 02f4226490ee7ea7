/*
 * A FileProvider that serves update APKs only through read-only URIs of the form updates/<64
 * lowercase hex>.apk. Any other URI gets FileNotFoundException, and delete is always refused.
 */
package uts.sdk.modules.mogentDeviceSecure

import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.core.content.FileProvider
import java.io.FileNotFoundException

class AppUpdateFileProvider : FileProvider() {
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val segments = uri.pathSegments
        if (mode != "r" || segments.size != 2 || segments[0] != "updates" ||
            !Regex("[0-9a-f]{64}\\.apk").matches(segments[1])) {
            throw FileNotFoundException("Invalid update URI")
        }
        return super.openFile(uri, mode)!!
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        throw UnsupportedOperationException("Updates are read-only")
    }
}
