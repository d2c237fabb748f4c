/*
 * Carries one set of diagnostic values for a client: whether it exists, the app and updater
 * builds, and each APK's file name, MD5 hash, download URL and version code.
 */
package com.calbenex.pvxupdater.domain.model

/**
 * All fields are strings except doesClientExist and updaterVersion, so dates, hashes and version
 * codes stay unparsed text.
 */
data class DiagnosticInfo(
    val clientId: String,
    val doesClientExist: Boolean,
    val version: String,
    val buildVersion: String,
    val apkFileName: String,
    val apkMD5Hash: String,
    val apkDownloadUrl: String,
    val updaterDownloadUrl: String,
    val updaterVersion: Int,
    val updaterBuildVersion: String,
    val updaterFileName: String,
    val oldUpdaterExpirationDate: String,
    val apkVersionCode: String,
    val apkFileNameApp2: String,
    val apkMD5HashApp2: String,
    val apkDownloadUrlApp2: String,
    val apkVersionCodeApp2: String,
    val expirationDateApp2: String
)
