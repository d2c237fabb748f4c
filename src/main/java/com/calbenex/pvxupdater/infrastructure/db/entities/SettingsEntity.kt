/*
 * Stores one setting per unique key; the key is the primary key, so a REPLACE insert overwrites
 * the existing row.
 */
package com.calbenex.pvxupdater.infrastructure.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

import com.calbenex.pvxupdater.domain.repository.Setting

@Entity
class SettingsEntity(
    @PrimaryKey
    override val key: String = "",
    override val value: String = ""
) : Setting
