/*
 * Describes each updatable app: its package id, distinct activity request codes for install and
 * uninstall, and accessors that pick that app's version, download URL and MD5 hash out of a shared
 * DiagnosticInfo.
 */
package com.calbenex.pvxupdater.domain.model

enum class AppToUpdate(
    val appId: String,
    val installRequestCode: Int,
    val uninstallRequestCode: Int,
    val getApkVersionCode: (DiagnosticInfo) -> Int,
    val getApkDownloadUrl: (DiagnosticInfo) -> String,
    val getApkMD5Hash: (DiagnosticInfo) -> String
) {
    PVX(
        appId = "com.calbenex.pvx",
        installRequestCode = 1000,
        uninstallRequestCode = 2000,
        getApkVersionCode = { it.apkVersionCode.toInt() },
        getApkDownloadUrl = { it.apkDownloadUrl },
        getApkMD5Hash = { it.apkMD5Hash }
    ),
    /**
     * Reads the App2-suffixed DiagnosticInfo fields instead of PVX's.
     */
    PVX_PLUS(
        appId = "com.calbenex.pvx2app",
        installRequestCode = 1001,
        uninstallRequestCode = 2001,
        getApkVersionCode = { it.apkVersionCodeApp2.toInt() },
        getApkDownloadUrl = { it.apkDownloadUrlApp2 },
        getApkMD5Hash = { it.apkMD5HashApp2 }
    )
}
