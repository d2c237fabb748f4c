/*
 * Opens the system installer for the APK kept in the activity's cache directory, or the system
 * uninstaller for an app id. Both go through startActivityForResult with the app's own request
 * code, so the results can be told apart. The install intent depends on API level: from Android N
 * it uses a FileProvider content URI with a read grant, and before that a plain file URI.
 */
package com.calbenex.pvxupdater.infrastructure.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import com.calbenex.pvxupdater.domain.model.AppToUpdate
import java.io.File

class AppInstaller {

    companion object {
        /**
         * Must match the authority of a FileProvider declared for the app, or getUriForFile
         * throws.
         */
        private const val AUTHORITIES = "com.calbenex.pvxupdater.provider"
        private const val MIME_DATA_TYPE = "application/vnd.android.package-archive"
        /**
         * The downloaded apk in the cache dir, written by DeviceManagerImpl.saveFile.
         */
        const val APK_FILE_NAME = "app.apk"
    }

    fun installApp(activity: Activity, app: AppToUpdate) {
        val apkStorageDirPath = activity.cacheDir

        // Made world-readable so the installer process can open the file through a plain file URI
        // on older releases.
        val apkFile = File(apkStorageDirPath, APK_FILE_NAME).apply {
            this.setReadable(true, false)
        }

        activity.startActivityForResult(
            getInstallPackageIntent(activity, apkFile),
            app.installRequestCode
        )
    }

    fun uninstallApp(activity: Activity, app: AppToUpdate) {
        val intent: Intent = Intent(Intent.ACTION_UNINSTALL_PACKAGE).apply {
            this.data = Uri.parse("package:" + app.appId)
        }

        activity.startActivityForResult(
            intent,
            app.uninstallRequestCode,
        )
    }

    private fun getInstallPackageIntent(context: Context, file: File): Intent {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent(Intent.ACTION_INSTALL_PACKAGE).setData(getUriFromFile(context, file))
                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(file), MIME_DATA_TYPE)
        }
    }

    private fun getUriFromFile(context: Context, file: File): Uri {
        return FileProvider.getUriForFile(context, AUTHORITIES, file)
    }
}
