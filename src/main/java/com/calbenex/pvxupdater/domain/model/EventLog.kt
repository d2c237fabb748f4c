/*
 * Turns an ErrorLog into an event record in two steps: the secondary constructor copies the
 * timestamp, level and correlation id, and the companion builders fold the remaining error fields
 * into two pipe-separated, multi-line texts. Each line after the first starts with a newline and
 * sixteen spaces. Events built this way always get module "Updater" and event type 1 from the
 * defaults.
 */
package com.calbenex.pvxupdater.domain.model

import com.calbenex.pvxupdater.domain.repository.ErrorLog

data class EventLog(
    private val userMessage: String,
    private val detail: String,
    private val clientDateTimestamp: String,
    private val level: String,
    private val correlationId: String,
    private val moduleName: String = "Updater",
    private val eventTypeId: Int = 1
) {
    /**
     * The client timestamp comes from the error's createdTimestamp, not from the time this object
     * is built.
     */
    constructor(
        errorModel: ErrorLog,
        sendErrorTrigger: String
    ) : this(
        userMessage = userMessageFrom(errorModel, sendErrorTrigger),
        detail = detailsFrom(errorModel),
        clientDateTimestamp = errorModel.createdTimestamp,
        level = errorModel.level,
        correlationId = errorModel.correlationId
    )

    companion object {
        private const val CLIENT_ID = "ClientId: "
        private const val MESSAGE = "Message: "
        private const val SEND_ERROR_TRIGGER = "Send error triggered from: "

        // With clientId "A", message "m" and trigger "t", this gives a leading quote, then
        // "|ClientId:  | A |", "Message:  | m |" and "Send error triggered from:  | t |" on three
        // lines. Each label shows a double space, because the label's trailing space meets " | ".
        private fun userMessageFrom(
            errorModel: ErrorLog,
            sendErrorTrigger: String
        ): String {
            return "\"" +
                    "|" + CLIENT_ID + " | " + errorModel.clientId + " |" +
                    "\n                " +
                    MESSAGE + " | " + errorModel.message + " |" +
                    "\n                " +
                    SEND_ERROR_TRIGGER + " | " + sendErrorTrigger + " |"
        }

        // With the fields "s", "d", "v" and "e", this gives "|s", "|d", "|v" and "|e|" on four
        // lines.
        private fun detailsFrom(
            errorModel: ErrorLog
        ): String {
            return "|" + errorModel.stacktrace +
                    "\n                " +
                    "|" + errorModel.detail +
                    "\n                " +
                    "|" + errorModel.appVersion +
                    "\n                " +
                    "|" + errorModel.environmentInfo + "|"
        }
    }
}
