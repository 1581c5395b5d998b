/*
 * Wires the MongoDB-backed database management module. It builds one repository factory from the
 * connection properties and environment. It then hands out use-case factories and repositories
 * that all share that factory.
 */
package solutions.viae.databasemanagement.mongodb.config

import solutions.viae.coreutils.domain.Environment
import solutions.viae.coreutils.service.Logger
import solutions.viae.databasemanagement.core.api.factories.DatabaseManagementUseCaseFactory
import solutions.viae.databasemanagement.mongodb.factories.DbManagementRepositoryFactory

class MongoDbBasedDatabaseManagementConfig(mongoConnectionProps: MongoConnectionProps,
                                           logger: Logger,
                                           environment: Environment,
                                           private val applicationDatabasePrefixRegistry: Map<String, String>) {

    /**
     * Created eagerly at construction, so any MongoDB client is opened when this config is built,
     * not on first use.
     */
    private val dbManagementRepositoryFactory: DbManagementRepositoryFactory = mongoConnectionProps.run {
        DbManagementRepositoryFactory(environment, mongoServerAddresses, mongoUser, mongoPassword, mongoSource, logger)
    }

    /**
     * The same factory is passed twice because it implements both repository-factory interfaces.
     * Each call makes a new use-case factory over the one shared repository.
     */
    fun initDatabaseManagementUseCaseFactory() = DatabaseManagementUseCaseFactory(dbManagementRepositoryFactory, dbManagementRepositoryFactory, applicationDatabasePrefixRegistry)
    fun initReadOnlyDatabaseManagementRepository() = dbManagementRepositoryFactory.getReadOnlyDatabasesRepository()
    fun initCrudDatabaseManagementRepository() = dbManagementRepositoryFactory.getCrudDatabasesRepository()
}
