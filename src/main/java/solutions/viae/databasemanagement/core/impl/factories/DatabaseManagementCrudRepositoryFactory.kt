/*
 * Supplies the CRUD repository, which also answers every read-only query.
 */
package solutions.viae.databasemanagement.core.impl.factories

import solutions.viae.databasemanagement.core.impl.repositories.CrudDatabasesRepository

interface DatabaseManagementCrudRepositoryFactory {
    fun getCrudDatabasesRepository(): CrudDatabasesRepository
}
