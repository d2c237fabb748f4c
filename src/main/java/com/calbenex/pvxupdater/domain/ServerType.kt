package com.calbenex.pvxupdater.domain

import java.util.Locale

/**
 * Possible server addresses that are used to determine possible host paths within the service.
 */
enum class ServerType(private val path: String) {
    /**
     * Empty path gives the bare host, e.g. "mobileservices.updater-service.example".
     */
    PROD(""),
    US("-us"),
    AP("-ap"),
    EU("-eu"),
    QAC("-qac"),
    QACEU("-qaceu"),
    STG("-stg"),
    STGEU("-stgeu"),
    QA("-qa");

    fun getHostAddress(clientId: String) =
        getHostAddress(SERVICE_URL, path, clientId)

    companion object {
        //separates the server prefix from the client id
        const val PREFIX_SEPARATOR = "."

        private const val SERVICE_URL =
            "https://mobileservices%s.updater-service.example/%s/api/device/"
        private const val INTERNAL_SERVICE_URL =
            "http://mobileservices-%s.updater-internal.example/%s/api/device/"
        private const val NGROK_URL =
            "https://%s.ngrok.io/%s/api/device/"

        /**
         * Tries to find host addresses for each available server based on provided client id.
         *
         * @param providedClientId prefixed client id
         * @return list of host address candidates
         */
        fun getHostAddress(providedClientId: String): List<String> {
            // With no separator the default "" leaves the prefix empty, e.g. "eu.acme" gives "eu",
            // "a.b.c" gives "a.b", "acme" gives "".
            val prefix = providedClientId.substringBeforeLast(PREFIX_SEPARATOR, "").trim()
            // Returns the whole string when there is no separator, e.g. "acme".
            val clientId = providedClientId.substringAfterLast(PREFIX_SEPARATOR).trim()

            // All nine server types are tried in declaration order, PROD first.
            return if (prefix.isEmpty()) {
                values().map {
                    //search through all possible urls
                    it.getHostAddress(clientId)
                }
            } else {
                // The public template gets a hyphen added here; the internal one already has it,
                // e.g. "eu" gives "mobileservices-eu...".
                listOf(
                    getHostAddress(SERVICE_URL, "-$prefix", clientId),
                    getHostAddress(INTERNAL_SERVICE_URL, prefix, clientId),
                    getHostAddress(NGROK_URL, prefix, clientId)
                )
            }
        }

        private fun getHostAddress(serviceUrl: String, path: String, clientId: String) =
            String.format(Locale.getDefault(), serviceUrl, path, clientId)
    }
}
