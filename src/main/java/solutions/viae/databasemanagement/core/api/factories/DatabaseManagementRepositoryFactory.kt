/*
 * Supplies the read-only repository through which callers look up and list databases.
 */
package solutions.viae.databasemanagement.core.api.factories

import solutions.viae.databasemanagement.core.api.repositories.ReadOnlyDatabasesRepository

interface DatabaseManagementRepositoryFactory {
    fun getReadOnlyDatabasesRepository(): ReadOnlyDatabasesRepository
}
