package solutions.viae.coreutils.domain

/**
 * Its name is stored in MongoDB and read back with valueOf. Any environment other than IN_MEMORY
 * and LOCAL connects to the listed servers with TLS and SCRAM-SHA-1.
 */
enum class Environment {
    IN_MEMORY, LOCAL, PRODUCTION
}
