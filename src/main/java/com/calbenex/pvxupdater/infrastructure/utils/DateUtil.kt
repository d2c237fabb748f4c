/*
 * Gives the current UTC time cut to whole seconds and formats date-times as yyyy-MM-dd HH:mm:ss,
 * using the ThreeTen backport.
 */
package com.calbenex.pvxupdater.infrastructure.utils

import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter

class DateUtil {

    companion object {
        private const val DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"

        private val DATE_TIME_FORMATTER_UTC = DateTimeFormatter.ofPattern(DATE_FORMAT)
            .withZone(ZoneOffset.UTC)

        private val DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern(DATE_FORMAT)
    }

    fun getUTCNow(): LocalDateTime {
        return LocalDateTime.now(ZoneOffset.UTC).withNano(0)
    }

    fun getFormatted(dateTime: LocalDateTime? = null): String {
        // With no argument the current UTC time is formatted. A given LocalDateTime carries no
        // zone, so its fields are printed as they are.
        return dateTime?.format(DATE_TIME_FORMATTER_UTC) ?: getUTCNow().format(DATE_TIME_FORMATTER)
    }
}
