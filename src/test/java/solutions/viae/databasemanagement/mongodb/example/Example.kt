/*
 * Walks one full lifecycle in the chosen environment and prints each Response as success(...) or
 * failure([...]): it creates two databases as inactive, activates one, lists the active and
 * inactive ones, adds an index, removes one, deactivates the other and cleans up. Both
 * repositories come from the same config, so the read-only listings reflect the CRUD writes.
 */
package solutions.viae.databasemanagement.mongodb.example

import java.time.Instant
import java.util.UUID
import solutions.viae.coreutils.domain.DatabaseId
import solutions.viae.coreutils.domain.Environment
import solutions.viae.coreutils.service.Logger
import solutions.viae.databasemanagement.core.impl.api.CreateDatabaseData
import solutions.viae.databasemanagement.mongodb.config.MongoConnectionProps
import solutions.viae.databasemanagement.mongodb.config.MongoDbBasedDatabaseManagementConfig

/**
 * Example: [ENVIRONMENT [ADDRESS USER PASSWORD SOURCE]], IN_MEMORY when none is named. LOCAL connects
 * to MONGODB_HOST; any other environment to ADDRESS with TLS and SCRAM-SHA-1.
 */
fun main(args: Array<String>) {
    // An unknown environment name makes valueOf throw IllegalArgumentException.
    val environment = Environment.valueOf(args.getOrElse(0) { "IN_MEMORY" })
    // Missing arguments give an empty server list and empty strings.
    val props = MongoConnectionProps(listOfNotNull(args.getOrNull(1)), args.getOrElse(2) { "" }, args.getOrElse(3) { "" }, args.getOrElse(4) { "" })
    val config = MongoDbBasedDatabaseManagementConfig(props, object : Logger {}, environment, mapOf("shop" to "shop-"))
    val crud = config.initCrudDatabaseManagementRepository()
    val readOnly = config.initReadOnlyDatabaseManagementRepository()

    // The ids are new and random on each run, while the names stay fixed and begin with shop-, the
    // prefix registered for shop.
    val orders = DatabaseId.fromString(UUID.randomUUID().toString())
    val invoices = DatabaseId.fromString(UUID.randomUUID().toString())
    for ((id, name) in listOf(orders to "shop-orders", invoices to "shop-invoices")) {
        println("create $name: " + crud.createDatabase(CreateDatabaseData(id, name, "shop", Instant.now(), mapOf(environment to false))))
    }
    println("mark shop-orders active: " + crud.markDatabaseActive(orders, environment))
    println("active shop databases: " + readOnly.getAvailableDatabases(environment, true, "shop"))
    println("inactive databases: " + readOnly.getAvailableDatabases(environment, false, null))
    println("ensure index by-sku on shop-orders.items: " + crud.ensureAscendingIndex(orders, "items", "by-sku", "sku"))
    println("remove shop-invoices: " + crud.removeDatabase(invoices))
    // This leaves shop-orders false in its only environment, so the clean-up that follows finds it
    // active nowhere.
    println("mark shop-orders inactive: " + crud.markDatabaseInactive(orders, environment))
    println("clean up inactive databases: " + crud.cleanUpAllNoneActiveDatabases())
    println("inactive databases: " + readOnly.getAvailableDatabases(environment, false, null))
}
