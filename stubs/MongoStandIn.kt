/*
 * Stand-in for a MongoDB server, for the tests and the example: mongo-java-server's in-memory backend
 * on a localhost port. Given a user, a password and a source database, it also turns on TLS, with the
 * key and certificate (SAN localhost) in stubs/mongo-stand-in.p12, and SCRAM-SHA-1 for that one user.
 *
 * Run it with: main <port> [<user> <password> <source>]
 */
package stubs

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import de.bwaldvogel.mongo.bson.BinData
import de.bwaldvogel.mongo.bson.Document
import de.bwaldvogel.mongo.exception.MongoServerError
import io.netty.channel.Channel
import java.io.FileInputStream
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

const val KEY_STORE = "stubs/mongo-stand-in.p12"
const val KEY_STORE_PASSWORD = "stand-in"
private const val ITERATIONS = 10000

fun startMongoStandIn(port: Int, user: String? = null, password: String = "", source: String = ""): MongoServer {
    if (user == null) {
        return MongoServer(MemoryBackend()).apply { bind("localhost", port) }
    }
    val keyStore = KeyStore.getInstance("PKCS12")
    FileInputStream(KEY_STORE).use { keyStore.load(it, KEY_STORE_PASSWORD.toCharArray()) }
    val alias = keyStore.aliases().nextElement()
    return MongoServer(ScramSha1Backend(user, password, source)).apply {
        enableSsl(
            keyStore.getKey(alias, KEY_STORE_PASSWORD.toCharArray()) as PrivateKey, null,
            keyStore.getCertificate(alias) as X509Certificate
        )
        bind("localhost", port)
    }
}

fun main(args: Array<String>) {
    val server = startMongoStandIn(args[0].toInt(), args.getOrNull(1), args.getOrElse(2) { "" }, args.getOrElse(3) { "" })
    println("stand-in MongoDB listening on ${server.localAddress}" + if (args.size > 1) " (TLS, SCRAM-SHA-1)" else "")
    Thread.currentThread().join()
}

/**
 * Only hello, saslStart and saslContinue are served to a connection that has not authenticated.
 */
private class ScramSha1Backend(private val user: String, password: String, private val source: String) : MemoryBackend() {
    // MongoDB's SCRAM-SHA-1 takes the hex MD5 of "user:mongo:password" as the password.
    private val hashedPassword = MessageDigest.getInstance("MD5")
        .digest("$user:mongo:$password".toByteArray()).joinToString("") { "%02x".format(it) }
    private val authenticated = ConcurrentHashMap.newKeySet<Channel>()
    // per connection: the auth message so far and the salted password
    private val conversations = ConcurrentHashMap<Channel, Pair<String, ByteArray>>()

    override fun handleCommand(channel: Channel, databaseName: String, command: String, query: Document): Document =
        when {
            command == "saslStart" -> saslStart(channel, databaseName, query)
            command == "saslContinue" -> saslContinue(channel, query)
            channel in authenticated || command.lowercase() in setOf("hello", "ismaster") ->
                super.handleCommand(channel, databaseName, command, query)
            else -> throw MongoServerError(13, "Unauthorized", "command $command requires authentication")
        }

    override fun handleClose(channel: Channel) {
        authenticated.remove(channel)
        conversations.remove(channel)
        super.handleClose(channel)
    }

    private fun saslStart(channel: Channel, databaseName: String, query: Document): Document {
        // client-first-message: n,,n=<user>,r=<client nonce>
        val clientFirstBare = payload(query).substringAfter("n,,")
        val fields = clientFirstBare.split(",").associate { it.substringBefore("=") to it.substringAfter("=") }
        // Only SCRAM-SHA-1 and only the one configured user are accepted, unlike MongoDB, which
        // also offers SCRAM-SHA-256 and checks the users stored on the server.
        if (query["mechanism"] != "SCRAM-SHA-1" || databaseName != source || fields["n"] != user) throw authenticationFailed()
        // A new salt is drawn for every conversation, unlike MongoDB, which keeps one stored salt
        // per user.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val serverFirst = "r=${fields["r"]}${UUID.randomUUID()},s=${Base64.getEncoder().encodeToString(salt)},i=$ITERATIONS"
        val saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            .generateSecret(PBEKeySpec(hashedPassword.toCharArray(), salt, ITERATIONS, 160)).encoded
        conversations[channel] = "$clientFirstBare,$serverFirst" to saltedPassword
        return reply(false, serverFirst)
    }

    private fun saslContinue(channel: Channel, query: Document): Document {
        val (authStart, saltedPassword) = conversations.remove(channel) ?: throw authenticationFailed()
        // client-final-message: c=<channel binding>,r=<nonce>,p=<proof>
        val clientFinal = payload(query)
        val authMessage = "$authStart,${clientFinal.substringBeforeLast(",p=")}"
        val proof = Base64.getDecoder().decode(clientFinal.substringAfterLast(",p="))
        val storedKey = sha1(hmac(saltedPassword, "Client Key"))
        val clientSignature = hmac(storedKey, authMessage)
        val clientKey = ByteArray(proof.size) { (proof[it].toInt() xor clientSignature.getOrElse(it) { 0 }.toInt()).toByte() }
        if (!MessageDigest.isEqual(sha1(clientKey), storedKey)) throw authenticationFailed()
        authenticated.add(channel)
        val serverSignature = hmac(hmac(saltedPassword, "Server Key"), authMessage)
        return reply(true, "v=${Base64.getEncoder().encodeToString(serverSignature)}")
    }

    private fun payload(query: Document) = String((query["payload"] as BinData).data)

    private fun reply(done: Boolean, payload: String) = Document("conversationId", 1)
        .append("done", done).append("payload", BinData(payload.toByteArray())).append("ok", 1.0)

    private fun authenticationFailed() = MongoServerError(18, "AuthenticationFailed", "Authentication failed.")

    private fun sha1(data: ByteArray) = MessageDigest.getInstance("SHA-1").digest(data)

    private fun hmac(key: ByteArray, message: String) = Mac.getInstance("HmacSHA1")
        .apply { init(SecretKeySpec(key, "HmacSHA1")) }.doFinal(message.toByteArray())
}
