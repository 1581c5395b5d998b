/*
 * A managed database as read back from the repository, with an active flag per environment.
 */
package solutions.viae.databasemanagement.core.api.domain

import java.time.Instant
import solutions.viae.coreutils.domain.DatabaseId
import solutions.viae.coreutils.domain.Environment

data class Database(
    val id: DatabaseId, val name: String, val application: String,
    val createdTs: Instant, val isActive: Map<Environment, Boolean>
)
