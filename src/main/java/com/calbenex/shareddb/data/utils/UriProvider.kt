package com.calbenex.shareddb.data.utils

import android.content.Context
import android.net.Uri
import android.os.Build

object UriProvider {

    private const val AUTHORITY_SUFFIX = ".shareddb.provider"

    /**
     * our apps authority
     * contentResolver.acquireContentProviderClient(myAuthority)
     */
    var authority: Uri? = null
        private set

    internal fun appendPathToUri(baseUri: Uri): Uri {
        return baseUri.buildUpon().appendPath("SharedSetting").build()
    }

    /**
     * Try to acquire CotentProviderClient for the authority.
     * This will fail if the app is uninstalled or not allowed to bind a content provider
     * @param context context
     * @param uri pvx app authority
     * @return true if can acquire the provider
     */
    fun checkUriResource(context: Context, uri: Uri): Boolean {
        val contentProviderClient = context.contentResolver.acquireContentProviderClient(uri)
        if (contentProviderClient != null) {
            // close() exists only from API 24; older releases need release() to free the client.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentProviderClient.close()
            } else {
                contentProviderClient.release()
            }
        }

        // The client is already freed here, so this reports only whether acquiring it succeeded.
        return contentProviderClient != null
    }

    /**
     * list of all our pvx apps which use pvdb library.
     * it does not mean we are sure these app are installed and we can reach their resources (acquireContentProviderClient()).
     * more in [com.calbenex.shareddb.data.DeviceIdProvider] for further information
     */
    internal val pvxSharedDbUris: List<Uri> = listOf(
        toUri("com.calbenex.pvxupdater$AUTHORITY_SUFFIX"),
        toUri("com.calbenex.pvx$AUTHORITY_SUFFIX"),
        toUri("com.calbenex.pvx2app$AUTHORITY_SUFFIX"),
    )

    fun registerMyAuthority(authority: String) {
        // Only the first registration takes effect; later calls are ignored and the authority
        // stays fixed.
        if (this.authority == null) {
            this.authority = toUri(authority)
        }
    }

    private fun toUri(authorityName: String): Uri {
        return Uri.parse("content://$authorityName")
    }

}
