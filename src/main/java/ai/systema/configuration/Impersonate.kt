/*
 * Builds the client user for a device from a fingerprint kept in the key-value store, then
 * refreshes its session.
 */
package ai.systema.configuration

import ai.systema.helper.internal.UUID
import ai.systema.helper.logging.SystemaLoggerFactory
import ai.systema.helper.logging.SystemaSimpleLogger
import ai.systema.model.ClientUser

object Impersonate {

    /**
     * apply returns the same user after refreshSession has run on it; because the fingerprint is
     * stored, repeated calls keep the same identity.
     */
    internal suspend fun clientUser(kvStore: SystemaKVStore): ClientUser =
        ClientUser(genFingerprint(kvStore)).apply { refreshSession(kvStore) }

    // Reuses the stored fingerprint, or creates and stores a new one
    private suspend fun genFingerprint(
        kvStore: SystemaKVStore,
    ): String =
        kvStore
            .read("fingerprint")
            ?: UUID
                .randomUUID()
                .also { kvStore.write("fingerprint", it) }

    private val logger: SystemaSimpleLogger = SystemaLoggerFactory.logger(Impersonate::class.toString())
}
