/*
 * Keeps one client's identity, its current session id and a counter numbered within that session.
 * refreshSession reuses the session id cached in the key-value store while its stored start time
 * is younger than the maximum session duration. Otherwise it makes a random id, resets the counter
 * and caches the new id and start time. nextSeq and the reset share one mutex.
 */
package ai.systema.model

import ai.systema.configuration.SystemaKVStore
import ai.systema.constants.SystemaConstants
import ai.systema.helper.internal.UUID
import ai.systema.helper.logging.SystemaLoggerFactory
import ai.systema.model.request.RequestUser
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant


internal class ClientUser(
    val fingerprint: String,
    var sessionId: String = "",
    val userIdHash: String = "",
    val userAgent: String = "Systema SDK/0.1.0-alpha"
) {
    private val logger = SystemaLoggerFactory.logger(ClientUser::class.toString())

    private var sequence: Int = 0


    /**
     * Kept as Instant text so that once stored it can be read back with Instant.parse.
     */
    private var sessionCreatedAt: String = Clock.System.now().toString()
    private val mutex = Mutex()

    // Returns the current sequence number and advances it
    suspend fun nextSeq(): Int {
        mutex.withLock {
            val num = sequence
            sequence += 1
            return num
        }
    }

    suspend fun refreshSession(kvStore: SystemaKVStore) {
        val sid = kvStore.read("sessionId")
        val createdAt = kvStore.read("sessionCreatedAt")
        logger.debug("Cached sessionId: $sessionId, createdAt: $createdAt")
        // If either key is missing, the method falls through to a new session.
        if (createdAt != null && sid != null) {
            val sessionCreatedAt = Instant.parse(createdAt)
            logger.debug("Parsed sessionCreatedAt: $sessionCreatedAt")
            // For example, with a 30-minute limit a session cached at 10:00 is reused at 10:20 but
            // replaced at 10:40. Reuse leaves the counter running.
            if (sessionCreatedAt > Clock.System.now() - SystemaConstants.maxSessionDuration) {
                logger.debug("Using cached sessionId: $sessionId, createdAt: $createdAt, sequence: $sequence")
                sessionId = sid
                return
            }
        } // else: The sessionID is not valid or there is no session ID cached, so we generate a new one

        logger.debug("Generating new sessionId...")
        sessionId = UUID.randomUUID()
        // A new session restarts numbering, so its first nextSeq call returns 0.
        mutex.withLock { sequence = 0 }
        sessionCreatedAt = Clock.System.now().toString()

        // Caching the new values lets a later refreshSession reuse this session.
        kvStore.write("sessionId", sessionId)
        kvStore.write("sessionCreatedAt", sessionCreatedAt)
        logger.debug("Generated sessionId: $sessionId, sessionCreatedAt: $sessionCreatedAt, sequence: $sequence")

    }


    internal fun toRequestUser(): RequestUser {
        return RequestUser(
            fingerprint,
            sessionId,
            userIdHash
        )
    }
}
