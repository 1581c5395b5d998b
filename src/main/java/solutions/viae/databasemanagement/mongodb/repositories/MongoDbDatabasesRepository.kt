/*
 * Keeps metadata about application databases as documents in the "info" collection of a fixed
 * MongoDB database, and creates indexes in or drops the real databases those documents name.
 * Lookups by DatabaseId go through an in-memory map. Each method here that changes an info
 * document's activity or removes it then calls refreshCachedDatabase, which evicts the entry and
 * reloads it, so the map follows the stored document. Index methods resolve the id to a database
 * name through get, then create the index only if no index with that name exists. Every public
 * method catches exceptions and returns a failure Response that names the method.
 */
package solutions.viae.databasemanagement.mongodb.repositories

import com.mongodb.client.MongoClient
import com.mongodb.client.model.Filters.and
import com.mongodb.client.model.Filters.eq
import com.mongodb.client.model.IndexOptions
import com.mongodb.client.model.Indexes.ascending
import com.mongodb.client.model.Indexes.descending
import com.mongodb.client.model.Indexes.geo2dsphere
import com.mongodb.client.model.Updates.set
import org.bson.Document
import org.bson.conversions.Bson
import solutions.viae.coreutils.domain.DatabaseId
import solutions.viae.coreutils.domain.Environment
import solutions.viae.coreutils.domain.Response
import solutions.viae.coreutils.domain.Response.Companion.failure
import solutions.viae.coreutils.domain.Response.Companion.success
import solutions.viae.coreutils.utils.DateUtils
import solutions.viae.databasemanagement.core.api.domain.Database
import solutions.viae.databasemanagement.core.impl.api.CreateDatabaseData
import solutions.viae.databasemanagement.core.impl.repositories.CrudDatabasesRepository

class MongoDbDatabasesRepository(private val mongoClient: MongoClient) : CrudDatabasesRepository {

    /**
     * Filled lazily by get and emptied per id by refreshCachedDatabase and the cleanup. A hit is
     * returned without querying, so changes to the info collection made outside this instance are
     * not seen until the entry is evicted.
     */
    private val databaseCache = mutableMapOf<DatabaseId, Database>()
    override fun ensureGeoLocationIndex(
        databaseId: DatabaseId,
        collectionName: String,
        indexName: String,
        vararg fieldNames: String
    ) = try {
        // Several field names give one compound index with every listed field indexed as 2dsphere.
        val index = geo2dsphere(fieldNames.asList())
        createIndex(
            databaseId, collectionName, indexName, index
        )
    } catch (e: Exception) {
        Response.failure(
            MongoDbDatabasesRepository::class, "error in ensureGeoLocationIndex: ${e.localizedMessage}"
        )
    }

    /**
     * Overload that takes the database name directly, so no info-document lookup or cache access
     * happens.
     */
    fun ensureGeoLocationIndex(
        databaseName: String, collectionName: String, indexName: String, vararg fieldNames: String
    ) = try {
        val index = geo2dsphere(fieldNames.asList())
        createIndex(
            databaseName, collectionName, indexName, index
        )
    } catch (e: Exception) {
        Response.failure(
            MongoDbDatabasesRepository::class, "error in ensureGeoLocationIndex: ${e.localizedMessage}"
        )
    }

    override fun ensureAscendingIndex(
        databaseId: DatabaseId,
        collectionName: String,
        indexName: String,
        vararg fieldNames: String
    ) = try {
        val index = ascending(fieldNames.asList())
        createIndex(
            databaseId, collectionName, indexName, index
        )
    } catch (e: Exception) {
        Response.failure(
            MongoDbDatabasesRepository::class, "error in ensureAscendingIndex: ${e.localizedMessage}"
        )
    }

    override fun ensureDescendingIndex(
        databaseId: DatabaseId,
        collectionName: String,
        indexName: String,
        vararg fieldNames: String
    ) = try {
        val index = descending(fieldNames.asList())
        createIndex(
            databaseId, collectionName, indexName, index
        )
    } catch (e: Exception) {
        Response.failure(
            MongoDbDatabasesRepository::class, "error in ensureDescendingIndex: ${e.localizedMessage}"
        )
    }

    override fun cleanUpAllNoneActiveDatabases() = try {
        getInfoCollection().find().map { it.toDatabase() }
            .forEach {
                // A database counts as inactive when no environment maps to true, which includes
                // an empty map. For example, {DEV=false, PROD=false} is removed while {DEV=false,
                // PROD=true} is kept.
                if (!it.isActive.values.contains(true)) {
                    // databases with this name prefix are kept even when inactive everywhere
                    if (!it.name.startsWith("do-not-remove-on-")) {
                        // The returned Response is not checked, so one failed removal does not
                        // stop the loop over the remaining databases.
                        removeDatabase(it.id)
                        databaseCache.remove(it.id)
                    }
                }
            }
        success(Unit)
    } catch (e: Exception) {
        Response.failure(
            MongoDbDatabasesRepository::class, "error in cleanUpAllNoneActiveDatabases: ${e.localizedMessage}"
        )
    }

    override fun markDatabaseActive(databaseId: DatabaseId, environment: Environment) = try {
        // The dotted path sets one key inside activeEnvironments and adds it if absent. If no
        // document has this id, nothing is written and success is still returned.
        getInfoCollection().findOneAndUpdate(
            eq("id", databaseId.asString()), set("activeEnvironments.${environment.name}", true)
        )
        refreshCachedDatabase(databaseId)
        success()
    } catch (e: Exception) {
        Response.failure(
            MongoDbDatabasesRepository::class, "error in markDatabaseActive: ${e.localizedMessage}"
        )
    }

    override fun markDatabaseInactive(databaseId: DatabaseId, environment: Environment) = try {
        getInfoCollection().findOneAndUpdate(
            eq("id", databaseId.asString()), set("activeEnvironments.${environment.name}", false)
        )
        refreshCachedDatabase(databaseId)
        success()
    } catch (e: Exception) {
        Response.failure(
            MongoDbDatabasesRepository::class, "error in markDatabaseInactive: ${e.localizedMessage}"
        )
    }

    override operator fun get(databaseId: DatabaseId): Response<Database> = try {
        // Only found documents are cached. An unknown id is queried again on every call.
        if (!databaseCache.containsKey(databaseId)) {
            val document = getInfoCollection().find(eq("id", databaseId.asString())).first()
            if (document != null) {
                val db = document.toDatabase()
                databaseCache[databaseId] = db
                success(db)
            } else {
                Response.failure(
                    MongoDbDatabasesRepository::class, "database '${databaseId.asString()}' not found"
                )
            }
        } else {
            // containsKey was just checked and only non-null values are stored.
            success(databaseCache[databaseId]!!)
        }
    } catch (e: Exception) {
        Response.failure(
            MongoDbDatabasesRepository::class, "error in get: ${e.localizedMessage}"
        )
    }

    override fun removeDatabase(databaseId: DatabaseId) = try {
        // The drop and the info-document delete are inside the mapping of the lookup result. The
        // lookup's errors reach removeResponse and are returned below.
        val removeResponse = get(databaseId).map { db ->
            mongoClient.getDatabase(db.name).drop()

            getInfoCollection().findOneAndDelete(eq("id", databaseId.asString()))
        }
        // Evicts the entry. The info document was just deleted, so the reload inside finds nothing
        // and the id stays uncached.
        refreshCachedDatabase(databaseId)
        if (removeResponse.hasNoErrors()) {
            success()
        } else {
            failure(removeResponse.errors)
        }
    } catch (e: Exception) {
        Response.failure(
            MongoDbDatabasesRepository::class, "error in removeDatabase: ${e.localizedMessage}"
        )
    }

    override fun createDatabase(database: CreateDatabaseData) = try {
        // Does not touch the cache. The next get for this id reads the new document.
        getInfoCollection().insertOne(
            Document()
                .append("id", database.id.asString())
                .append("created", DateUtils.toString(database.createdTs))
                .append("name", database.name)
                .append("application", database.application)
                .append(
                    "activeEnvironments",
                    Document(database.isActive.mapKeys { it.key.name }),
                )
        )
        success()
    } catch (e: Exception) {
        Response.failure(
            MongoDbDatabasesRepository::class, "error in createDatabase: ${e.localizedMessage}"
        )
    }

    override fun getAvailableDatabases(
        environment: Environment, active: Boolean, applicationName: String?
    ): Response<List<Database>> = try {
        // listOfNotNull drops the application condition when applicationName is null, leaving only
        // the environment flag. With active=false, MongoDB's eq does not match documents that lack
        // the key, so environments never set are not returned. Results are read straight from the
        // collection and are not cached.
        getInfoCollection()
            .find(
                and(
                    listOfNotNull(
                        eq("activeEnvironments.${environment.name}", active),
                        applicationName?.let {
                            eq("application", it)
                        },
                    )
                )
            )
            .map { it.toDatabase() }
            .toList().let {
                success<List<Database>>(it)
            }
    } catch (e: Exception) {
        Response.failure(
            MongoDbDatabasesRepository::class, "error in getAvailableDatabases: ${e.localizedMessage}"
        )
    }


    private fun Document.toDatabase(): Database {
        val id = DatabaseId.fromString(getString("id"))
        val name = getString("name")
        val application = getString("application")
        val time = DateUtils.toTimeStamp(getString("created"))
        // Environment.valueOf throws for a stored key that is not an enum name, and the cast
        // throws for a non-Boolean value. Callers turn either into a failure Response.
        val activeEnvironments = get("activeEnvironments", Document::class.java).toMap()
            .mapKeys { Environment.valueOf(it.key) }
            .mapValues { it.value as Boolean }
        return Database(
            id = id,
            name = name,
            application = application,
            createdTs = time,
            isActive = activeEnvironments
        )
    }

    /**
     * The reloaded value is discarded. The reload only re-fills the map, and a failed lookup
     * leaves the id uncached.
     */
    private fun refreshCachedDatabase(databaseId: DatabaseId) {
        databaseCache.remove(databaseId)
        get(databaseId)
    }

    private fun getInfoCollection() = mongoClient.getDatabase(
        "ps_databases_meta_data"
    ).getCollection("info")

    private fun createIndex(
        databaseId: DatabaseId,
        collectionName: String,
        indexName: String,
        index: Bson
    ): Response<Boolean> {
        // The name comes through get, so a cached entry is used when present.
        val dbName = get(databaseId).data.name
        return createIndex(dbName, collectionName, indexName, index)
    }

    // Returns true when the index was created, false when an index with that name already exists.
    private fun createIndex(
        dbName: String,
        collectionName: String,
        indexName: String,
        index: Bson
    ): Response<Boolean> {
        val collection = mongoClient.getDatabase(dbName).getCollection(collectionName)
        // The check is by name only. An existing index with this name but different keys or type
        // is left as is, and false is returned.
        val indexNames = collection.listIndexes().toList().map { it.getString("name") }
        return if (!indexNames.contains(indexName)) {
            val indexOptions = IndexOptions().name(indexName)

            collection.createIndex(
                index,
                indexOptions
            )
            success(true)
        } else {
            success(false)
        }
    }
}
