/*
 * Read-only holder for update-check details: versions, client id, download URLs, package file name
 * and MD5 hash, and whether the client exists.
 */
package com.calbenex.pvxupdater.domain.model;

public class Info {

    private String version;

    private String clientId;

    private String apkDownloadUrl;

    private String updaterDownloadUrl;

    /**
     * Kept as a String, so comparing version codes numerically needs parsing first.
     */
    private String apkVersionCode;

    private String apkFileName;

    private String apkMD5Hash;

    private boolean doesClientExist;



    public String getClientId() {
        return clientId;
    }

    /**
     * This getter drops the usual "is" or "get" prefix and repeats the field name.
     */
    public boolean doesClientExist() {
        return doesClientExist;
    }

    public String getVersion() {
        return version;
    }

    public String getApkFileName() {
        return apkFileName;
    }

    public String getApkMD5Hash() {
        return apkMD5Hash;
    }

    public String getApkVersionCode() {
        return apkVersionCode;
    }

    public String getApkDownloadUrl() {
        return apkDownloadUrl;
    }

    public String getUpdaterDownloadUrl() {
        return updaterDownloadUrl;
    }
}
