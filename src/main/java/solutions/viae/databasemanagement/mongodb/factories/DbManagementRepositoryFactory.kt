/*
 * Chooses and builds a single databases repository for the environment, kept either in memory or
 * behind a synchronous MongoDB client. The repository is created once in the initializer, and both
 * getters return that same instance, so read-only and CRUD callers see the same state. The
 * addresses and credentials passed to the constructor are used only outside the in-memory and
 * local environments.
 */
package solutions.viae.databasemanagement.mongodb.factories

import com.mongodb.MongoClientSettings
import com.mongodb.MongoCredential
import com.mongodb.ServerAddress
import com.mongodb.client.MongoClient
import com.mongodb.client.MongoClients
import java.util.stream.Collectors
import solutions.viae.coreutils.domain.Environment
import solutions.viae.coreutils.service.Logger
import solutions.viae.databasemanagement.core.api.factories.DatabaseManagementRepositoryFactory
import solutions.viae.databasemanagement.core.api.repositories.ReadOnlyDatabasesRepository
import solutions.viae.databasemanagement.core.impl.factories.DatabaseManagementCrudRepositoryFactory
import solutions.viae.databasemanagement.core.impl.repositories.CrudDatabasesRepository
import solutions.viae.databasemanagement.mongodb.repositories.InMemoryDatabasesRepository
import solutions.viae.databasemanagement.mongodb.repositories.MongoDbDatabasesRepository

class DbManagementRepositoryFactory(private val environment: Environment,
                                    private val mongoServerAddresses: List<String>,
                                    private val mongoUserName: String,
                                    private val mongoPassword: String,
                                    private val mongoSource: String,
                                    private val logger: Logger): DatabaseManagementRepositoryFactory, DatabaseManagementCrudRepositoryFactory {
    private val databasesRepository: CrudDatabasesRepository


    init {
        // In-memory mode opens no MongoDB connection at all.
        if (Environment.IN_MEMORY == environment) {
            databasesRepository = InMemoryDatabasesRepository()
        } else {
            val mongoSyncClient: MongoClient = if (Environment.LOCAL == environment) {
                // Local mode ignores the supplied addresses and credentials. When the MONGODB_HOST
                // variable is set, it is taken as the whole connection string; otherwise the
                // client connects to localhost on port 27017.
                val connectionString = System.getenv("MONGODB_HOST") ?: "mongodb://localhost:27017"
                MongoClients.create(connectionString)
            } else {
                // Any other environment connects to every listed address with TLS enabled and
                // SCRAM-SHA-1 authentication against the mongoSource database. An address that
                // cannot be parsed fails here, during construction.
                val settings = MongoClientSettings.builder()
                    .applyToClusterSettings { builder ->
                        builder.hosts(mongoServerAddresses.stream().map { ServerAddress(it) }.collect(Collectors.toList()))
                    }
                    .applyToSslSettings { it.enabled(true) }
                    .credential(
                        MongoCredential.createScramSha1Credential(
                            mongoUserName,
                            mongoSource,
                            mongoPassword.toCharArray()
                        )
                    )
                    .build()
                MongoClients.create(settings)
            }
            databasesRepository = MongoDbDatabasesRepository(mongoSyncClient)
        }
    }

    /**
     * Returns the same object as getCrudDatabasesRepository, narrowed to its read-only interface.
     */
    override fun getReadOnlyDatabasesRepository(): ReadOnlyDatabasesRepository = databasesRepository

    override fun getCrudDatabasesRepository(): CrudDatabasesRepository = databasesRepository

}
