/*
 * Keeps database records in memory for the CrudDatabasesRepository contract, using a list of ids
 * to hold creation order and a map from id to record for lookup. createDatabase adds to both,
 * while removal and clean-up drop from both. The mark methods replace a record with a copy whose
 * per-environment activity map has one entry changed. getAvailableDatabases walks the id list, so
 * results come back in creation order, filtered by activity in one environment and optionally by
 * application.
 */
package solutions.viae.databasemanagement.mongodb.repositories

import solutions.viae.coreutils.domain.DatabaseId
import solutions.viae.coreutils.domain.Environment
import solutions.viae.coreutils.domain.Response
import solutions.viae.databasemanagement.core.api.domain.Database
import solutions.viae.databasemanagement.core.impl.api.CreateDatabaseData
import solutions.viae.databasemanagement.core.impl.repositories.CrudDatabasesRepository

class InMemoryDatabasesRepository() : CrudDatabasesRepository {
    /**
     * Only this list fixes listing order; creating the same id twice appends it twice, so listing
     * would return that record twice.
     */
    private val databaseIds = mutableListOf<DatabaseId>()
    private val databases = mutableMapOf<DatabaseId, Database>()

    override fun cleanUpAllNoneActiveDatabases(): Response<Unit> {
        databases
            .entries
            .map {
                // A record survives only if some environment maps to true; an empty activity map
                // counts as inactive, so that record is removed.
                if(!it.value.isActive.values.contains(true)) {
                    it.key
                } else {
                    null
                }
            }
            .filterNotNull()
            .forEach { db ->
                databaseIds.remove(db)
                databases.remove(db)
            }
        return Response.success()
    }

    override fun ensureGeoLocationIndex(databaseId: DatabaseId, collectionName: String, indexName: String, vararg fieldNames: String): Response<Boolean> {
        // Index requests touch no state and always report false.
        return Response.success(false)
    }

    override fun ensureAscendingIndex(databaseId: DatabaseId, collectionName: String, indexName: String, vararg fieldNames: String): Response<Boolean> {
        return Response.success(false)
    }

    override fun ensureDescendingIndex(databaseId: DatabaseId, collectionName: String, indexName: String, vararg fieldNames: String): Response<Boolean> {
        return Response.success(false)
    }

    override fun markDatabaseActive(
        databaseId: DatabaseId,
        environment: Environment,
    ) : Response<Unit> {
        // The !! makes an unknown id throw NullPointerException instead of returning a failed
        // Response.
        val isActive = databases[databaseId]!!.isActive.toMutableMap()
        isActive[environment] = true
        // Writing back a copy replaces the stored record; an environment missing before is added
        // by this step.
        databases[databaseId] = databases[databaseId]!!.copy(isActive = isActive)

        return Response.success()
    }

    override fun markDatabaseInactive(
        databaseId: DatabaseId,
        environment: Environment,
    ) : Response<Unit> {
        val isActive = databases[databaseId]!!.isActive.toMutableMap()
        // The entry is set to false rather than removed, so the inactive filter in
        // getAvailableDatabases can still find this environment.
        isActive[environment] = false
        databases[databaseId] = databases[databaseId]!!.copy(isActive = isActive)

        return Response.success()
    }

    override fun get(databaseId: DatabaseId): Response<Database> {
        // An unknown id throws here as well.
        return Response.success(databases[databaseId]!!)
    }

    override fun getAvailableDatabases(environment: Environment, active: Boolean, applicationName: String?): Response<List<Database>> {
        val result =
            databaseIds
            .mapNotNull { databases[it] }
            .filter { filterOnActive(it, active, environment) }
            .filter {
                // A null applicationName turns this filter off.
                applicationName == null || it.application == applicationName
            }

        return Response.success(result)
    }

    override fun createDatabase(database: CreateDatabaseData): Response<Unit> {
        // No existence check: the map entry is overwritten while the id is appended again.
        databaseIds.add(database.id)
        databases[database.id] = Database(
            id = database.id,
            name = database.name,
            application = database.application,
            createdTs = database.createdTs,
            isActive = database.isActive
        )

        return Response.success()
    }

    override fun removeDatabase(databaseId: DatabaseId): Response<Unit> {
        databaseIds.remove(databaseId)
        databases.remove(databaseId)

        return Response.success()
    }

    private fun filterOnActive(database: Database, active: Boolean, environment: Environment): Boolean {
        return if(active) {
            // getValue throws NoSuchElementException when the record has no entry for this
            // environment, so every listed record needs one. Example: isActive = {E=true}, active
            // = false, environment E gives !true, so the record is excluded.
            database.isActive.getValue(environment)
        } else {
            !database.isActive.getValue(environment)
        }
    }
}
