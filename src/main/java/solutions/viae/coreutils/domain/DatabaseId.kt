/*
 * Wraps a database's string identifier, converted both ways by fromString and asString.
 */
package solutions.viae.coreutils.domain

data class DatabaseId(private val value: String) {
    fun asString() = value

    companion object {
        fun fromString(value: String) = DatabaseId(value)
    }
}
