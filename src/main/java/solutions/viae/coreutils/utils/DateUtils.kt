package solutions.viae.coreutils.utils

import java.time.Instant

/**
 * Timestamps are stored as ISO-8601 strings, e.g. 2026-01-31T12:00:00Z.
 */
object DateUtils {
    fun toString(timestamp: Instant): String = timestamp.toString()
    fun toTimeStamp(value: String): Instant = Instant.parse(value)
}
