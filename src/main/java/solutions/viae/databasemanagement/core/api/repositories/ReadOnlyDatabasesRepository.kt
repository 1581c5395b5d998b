package solutions.viae.databasemanagement.core.api.repositories

import solutions.viae.coreutils.domain.DatabaseId
import solutions.viae.coreutils.domain.Environment
import solutions.viae.coreutils.domain.Response
import solutions.viae.databasemanagement.core.api.domain.Database

interface ReadOnlyDatabasesRepository {
    operator fun get(databaseId: DatabaseId): Response<Database>

    /**
     * The databases whose flag for the environment equals active, of the application when one is named.
     */
    fun getAvailableDatabases(environment: Environment, active: Boolean, applicationName: String?): Response<List<Database>>
}
