/*
 * Adds the write side to the read-only database registry: creating and removing records, switching
 * one environment's active flag, clearing records that are active nowhere, and ensuring named
 * indexes on a database's collections. Each operation returns a Response, with Unit as the data of
 * a plain success.
 */
package solutions.viae.databasemanagement.core.impl.repositories

import solutions.viae.coreutils.domain.DatabaseId
import solutions.viae.coreutils.domain.Environment
import solutions.viae.coreutils.domain.Response
import solutions.viae.databasemanagement.core.api.repositories.ReadOnlyDatabasesRepository
import solutions.viae.databasemanagement.core.impl.api.CreateDatabaseData

interface CrudDatabasesRepository : ReadOnlyDatabasesRepository {
    fun createDatabase(database: CreateDatabaseData): Response<Unit>
    fun removeDatabase(databaseId: DatabaseId): Response<Unit>
    /**
     * Sets the flag of the given environment only; the other entries of isActive stay as they
     * were.
     */
    fun markDatabaseActive(databaseId: DatabaseId, environment: Environment): Response<Unit>
    fun markDatabaseInactive(databaseId: DatabaseId, environment: Environment): Response<Unit>

    /**
     * Removes the databases that are active in no environment.
     */
    fun cleanUpAllNoneActiveDatabases(): Response<Unit>

    /**
     * Each ensure call answers true when it created the index, false when one of that name exists.
     */
    fun ensureGeoLocationIndex(databaseId: DatabaseId, collectionName: String, indexName: String, vararg fieldNames: String): Response<Boolean>
    /**
     * Keys each field with 1; the descending variant below uses -1 instead.
     */
    fun ensureAscendingIndex(databaseId: DatabaseId, collectionName: String, indexName: String, vararg fieldNames: String): Response<Boolean>
    fun ensureDescendingIndex(databaseId: DatabaseId, collectionName: String, indexName: String, vararg fieldNames: String): Response<Boolean>
}
