/*
 * Maps an error log to a Room row whose id is generated on insert when left null. New rows start
 * at level "Error" with isSynced false, and every field is a mutable var.
 */
package com.calbenex.pvxupdater.infrastructure.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

import com.calbenex.pvxupdater.domain.repository.ErrorLog

@Entity
class ErrorLogEntity(
    @PrimaryKey(autoGenerate = true)
    override var id: Long? = null,
    override var clientId: String = "",
    override var stacktrace: String = "",
    override var message: String? = "",
    override var detail: String = "",
    override var appVersion: String = "",
    override var environmentInfo: String = "",
    override var createdTimestamp: String = "",
    override var level: String = "Error",
    override var isSynced: Boolean = false,
    override var correlationId: String = ""
) : ErrorLog
