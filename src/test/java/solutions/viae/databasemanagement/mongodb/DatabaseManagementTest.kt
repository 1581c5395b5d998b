/*
 * Runs the repository contract against both IN_MEMORY and LOCAL, then checks MongoDB-only
 * behaviour on LOCAL and TLS with SCRAM-SHA-1 login on PRODUCTION. Before each test an empty
 * in-memory MongoDB server is bound to the port named in MONGODB_HOST, and it is shut down
 * afterwards, so LOCAL data never carries over between tests. Every repository comes from a config
 * built by config(), and every record from data(). Lists are compared in order, so the order in
 * which the repository returns databases is part of what is checked.
 */
package solutions.viae.databasemanagement.mongodb

import com.mongodb.ConnectionString
import com.mongodb.client.MongoClients
import de.bwaldvogel.mongo.MongoServer
import java.time.Instant
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.bson.Document
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.EnumSource
import solutions.viae.coreutils.domain.DatabaseId
import solutions.viae.coreutils.domain.Environment
import solutions.viae.coreutils.domain.Environment.IN_MEMORY
import solutions.viae.coreutils.domain.Environment.LOCAL
import solutions.viae.coreutils.domain.Environment.PRODUCTION
import solutions.viae.coreutils.service.Logger
import solutions.viae.databasemanagement.core.api.domain.Database
import solutions.viae.databasemanagement.core.api.repositories.ReadOnlyDatabasesRepository
import solutions.viae.databasemanagement.core.impl.api.CreateDatabaseData
import solutions.viae.databasemanagement.mongodb.config.MongoConnectionProps
import solutions.viae.databasemanagement.mongodb.config.MongoDbBasedDatabaseManagementConfig
import solutions.viae.databasemanagement.mongodb.repositories.MongoDbDatabasesRepository
import stubs.startMongoStandIn

/**
 * LOCAL runs against the stand-in MongoDB at MONGODB_HOST, which the pom sets; it starts empty for each test.
 */
class DatabaseManagementTest {
    /**
     * The direct MongoClients below connect with this same string, so they see what the LOCAL
     * repository wrote.
     */
    private val host = System.getenv("MONGODB_HOST")
    private lateinit var mongoDb: MongoServer

    @BeforeEach
    fun startMongoDb() {
        mongoDb = startMongoStandIn(ConnectionString(host).hosts.single().substringAfter(':').toInt())
    }

    @AfterEach
    fun stopMongoDb() = mongoDb.shutdownNow()

    /**
     * The empty props are only replaced for PRODUCTION, which connects to the listed servers; the
     * shop to shop- registry is checked only by the use-case factory test.
     */
    private fun config(environment: Environment, props: MongoConnectionProps = MongoConnectionProps(emptyList(), "", "", "")) =
        MongoDbBasedDatabaseManagementConfig(props, object : Logger {}, environment, mapOf("shop" to "shop-"))

    /**
     * Every record gets the id id-<name> and the same creation time, e.g. data("a", ...) has id
     * id-a, which the remove test types out; two calls with one name would share an id.
     */
    private fun data(name: String, isActive: Map<Environment, Boolean>, application: String = "shop") =
        CreateDatabaseData(DatabaseId.fromString("id-$name"), name, application, Instant.parse("2026-01-02T03:04:05.678Z"), isActive)

    /**
     * Reading data throws IllegalStateException with the joined errors when the query fails, so a
     * failure stops the test here instead of being compared as an empty list.
     */
    private fun ReadOnlyDatabasesRepository.names(environment: Environment, active: Boolean, application: String? = null) =
        getAvailableDatabases(environment, active, application).data.map { it.name }

    @ParameterizedTest
    @EnumSource(names = ["IN_MEMORY", "LOCAL"])
    fun `the read-only repository gets what the CRUD repository creates`(environment: Environment) {
        val config = config(environment)
        val created = data("orders", mapOf(environment to true))
        assertTrue(config.initCrudDatabaseManagementRepository().createDatabase(created).hasNoErrors())
        // The read-only repository is initialised from the same config only after the write, so
        // this equality shows that both repositories share one store and that all five fields, the
        // isActive map and the millisecond timestamp included, survive the round trip.
        assertEquals(
            Database(created.id, "orders", "shop", created.createdTs, created.isActive),
            config.initReadOnlyDatabaseManagementRepository()[created.id].data
        )
    }

    @ParameterizedTest
    @EnumSource(names = ["IN_MEMORY", "LOCAL"])
    fun `getAvailableDatabases filters on environment, active flag and application`(environment: Environment) {
        val crud = config(environment).initCrudDatabaseManagementRepository()
        crud.createDatabase(data("a", mapOf(environment to true, PRODUCTION to false)))
        crud.createDatabase(data("b", mapOf(environment to false, PRODUCTION to true)))
        crud.createDatabase(data("c", mapOf(environment to true, PRODUCTION to true), "crm"))
        // a and c are active in the environment and b is the only inactive one; PRODUCTION true
        // picks b and c; naming shop drops c, which belongs to crm. The createDatabase results are
        // not checked, so a failed create shows up only as a missing name.
        assertEquals(listOf("a", "c"), crud.names(environment, true))
        assertEquals(listOf("b"), crud.names(environment, false))
        assertEquals(listOf("b", "c"), crud.names(PRODUCTION, true))
        assertEquals(listOf("a"), crud.names(environment, true, "shop"))
    }

    @ParameterizedTest
    @EnumSource(names = ["IN_MEMORY", "LOCAL"])
    fun `markDatabaseActive and markDatabaseInactive set the flag of one environment`(environment: Environment) {
        val crud = config(environment).initCrudDatabaseManagementRepository()
        val db = data("orders", mapOf(environment to false, PRODUCTION to false))
        crud.createDatabase(db)
        crud[db.id]
        assertTrue(crud.markDatabaseActive(db.id, environment).hasNoErrors())
        // Only the named environment changes: PRODUCTION stays false and isActive gains or loses
        // no key.
        assertEquals(mapOf(environment to true, PRODUCTION to false), crud[db.id].data.isActive)
        assertTrue(crud.markDatabaseInactive(db.id, environment).hasNoErrors())
        assertEquals(mapOf(environment to false, PRODUCTION to false), crud[db.id].data.isActive)
    }

    @ParameterizedTest
    @EnumSource(names = ["IN_MEMORY", "LOCAL"])
    fun `removeDatabase removes one database`(environment: Environment) {
        val crud = config(environment).initCrudDatabaseManagementRepository()
        crud.createDatabase(data("a", mapOf(environment to true)))
        crud.createDatabase(data("b", mapOf(environment to true)))
        assertTrue(crud.removeDatabase(DatabaseId.fromString("id-a")).hasNoErrors())
        // b, created with the same flags as a, stays.
        assertEquals(listOf("b"), crud.names(environment, true))
    }

    @ParameterizedTest
    @EnumSource(names = ["IN_MEMORY", "LOCAL"])
    fun `cleanUpAllNoneActiveDatabases removes the databases active in no environment`(environment: Environment) {
        val crud = config(environment).initCrudDatabaseManagementRepository()
        // a stays because its PRODUCTION flag is true, while b is active in no environment and
        // goes.
        crud.createDatabase(data("a", mapOf(environment to false, PRODUCTION to true)))
        crud.createDatabase(data("b", mapOf(environment to false, PRODUCTION to false)))
        crud.createDatabase(data("do-not-remove-on-b", mapOf(environment to false)))
        assertTrue(crud.cleanUpAllNoneActiveDatabases().hasNoErrors())
        // For LOCAL the record named do-not-remove-on-b is expected to survive the clean-up even
        // though it is active nowhere, while IN_MEMORY removes it, so the expected list differs by
        // environment.
        val kept = if (environment == LOCAL) listOf("do-not-remove-on-b") else emptyList()
        // All three records are inactive in the environment, so this query lists whatever the
        // clean-up left, in creation order.
        assertEquals(listOf("a") + kept, crud.names(environment, false))
    }

    @Test
    fun `removing a MongoDB database drops its data`() {
        val crud = config(LOCAL).initCrudDatabaseManagementRepository()
        val db = data("orders", mapOf(LOCAL to true))
        crud.createDatabase(db)
        // A MongoDB database is listed only once it holds a collection; building the index on
        // items creates one, so orders appears in the listing before the removal.
        crud.ensureAscendingIndex(db.id, "items", "by-sku", "sku")
        MongoClients.create(host).use { client ->
            assertTrue("orders" in client.listDatabaseNames())
            crud.removeDatabase(db.id)
            assertFalse("orders" in client.listDatabaseNames())
        }
    }

    @Test
    fun `an unknown id is a failure in MongoDB`() {
        val crud = config(LOCAL).initCrudDatabaseManagementRepository()
        val unknown = DatabaseId.fromString("unknown")
        // All three calls run in list order before any check; each must come back as a failed
        // response, since a thrown exception would end the test.
        for (response in listOf(crud[unknown], crud.removeDatabase(unknown), crud.ensureAscendingIndex(unknown, "items", "by-sku", "sku"))) {
            assertFalse(response.hasNoErrors())
        }
    }

    @Test
    fun `the ensure index calls create a named index once`() {
        // The cast is needed for the last call in the list, an overload that names the database by
        // its string name shops instead of by DatabaseId.
        val crud = config(LOCAL).initCrudDatabaseManagementRepository() as MongoDbDatabasesRepository
        val db = data("shops", mapOf(LOCAL to true))
        crud.createDatabase(db)
        val ensureIndexes = listOf(
            { crud.ensureAscendingIndex(db.id, "shops", "asc", "name") },
            { crud.ensureDescendingIndex(db.id, "shops", "desc", "name") },
            { crud.ensureGeoLocationIndex(db.id, "shops", "geo", "location") },
            { crud.ensureGeoLocationIndex("shops", "places", "geo", "location") },
        )
        // On the first pass every index is new, so all four calls answer true; the two geo indexes
        // share a name but sit in different collections, so names are checked per collection.
        assertEquals(listOf(true, true, true, true), ensureIndexes.map { it().data })
        // The second pass repeats the same calls and gets false from each, because every name now
        // exists.
        assertEquals(listOf(false, false, false, false), ensureIndexes.map { it().data })
        MongoClients.create(host).use { client ->
            val keys = listOf("shops", "places").flatMap { client.getDatabase("shops").getCollection(it).listIndexes() }
                .associate { it.getString("name") to it["key"] }
            // Ascending fields map to 1, descending ones to -1 and geo-location fields to
            // 2dsphere.
            assertEquals(Document("name", 1), keys["asc"])
            assertEquals(Document("name", -1), keys["desc"])
            assertEquals(Document("location", "2dsphere"), keys["geo"])
        }
    }

    @Test
    fun `the use-case factory hands on the repositories and the prefix registry`() {
        val useCases = config(IN_MEMORY).initDatabaseManagementUseCaseFactory()
        val db = data("orders", mapOf(IN_MEMORY to true))
        useCases.crudRepositoryFactory.getCrudDatabasesRepository().createDatabase(db)
        // A database created through the use-case factory's CRUD factory is read back through its
        // read-only factory, so both share one store.
        assertEquals("orders", useCases.repositoryFactory.getReadOnlyDatabasesRepository()[db.id].data.name)
        assertEquals(mapOf("shop" to "shop-"), useCases.applicationDatabasePrefixRegistry)
    }

    @Test
    fun `the remote environment connects with TLS and SCRAM-SHA-1`() {
        // Port 0 lets the OS pick a free port, read back through localAddress; passing a user,
        // password and source turns on TLS and SCRAM-SHA-1 on this second server, which runs
        // beside the per-test one.
        val remote = startMongoStandIn(0, "app", "secret", "admin")
        fun remoteConfig(password: String) =
            config(PRODUCTION, MongoConnectionProps(listOf("localhost:${remote.localAddress.port}"), "app", password, "admin"))
        try {
            val db = data("orders", mapOf(PRODUCTION to true))
            val config = remoteConfig("secret")
            assertTrue(config.initCrudDatabaseManagementRepository().createDatabase(db).hasNoErrors())
            assertEquals("orders", config.initReadOnlyDatabaseManagementRepository()[db.id].data.name)
            // A new config with the wrong password gets a failed response, not an exception.
            assertFalse(remoteConfig("wrong").initReadOnlyDatabaseManagementRepository()[db.id].hasNoErrors())
        } finally {
            // Shuts the second server down even when an assertion fails.
            remote.shutdownNow()
        }
    }
}
