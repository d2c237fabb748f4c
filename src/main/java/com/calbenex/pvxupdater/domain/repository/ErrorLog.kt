/*
 * Declares a mutable error record with a nullable id, text fields describing the error and its
 * context, and a Boolean sync flag.
 */
package com.calbenex.pvxupdater.domain.repository

interface ErrorLog {
    var id: Long?
    var level: String
    var message: String?
    var detail: String
    var appVersion: String
    var createdTimestamp: String
    var correlationId: String
    var stacktrace: String
    var clientId: String
    var environmentInfo: String
    var isSynced: Boolean
}
