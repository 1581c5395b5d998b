package solutions.viae.databasemanagement.core.api.factories

import solutions.viae.databasemanagement.core.impl.factories.DatabaseManagementCrudRepositoryFactory

/**
 * Holds the repository factories and the application database prefix registry for its caller.
 */
class DatabaseManagementUseCaseFactory(
    val repositoryFactory: DatabaseManagementRepositoryFactory,
    val crudRepositoryFactory: DatabaseManagementCrudRepositoryFactory,
    val applicationDatabasePrefixRegistry: Map<String, String>
)
