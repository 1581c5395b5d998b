/*
 * Holds the server addresses, user, password and authentication source for building a MongoDB
 * client.
 */
package solutions.viae.databasemanagement.mongodb.config

data class MongoConnectionProps(
    val mongoServerAddresses: List<String>, val mongoUser: String,
    val mongoPassword: String, val mongoSource: String
)
