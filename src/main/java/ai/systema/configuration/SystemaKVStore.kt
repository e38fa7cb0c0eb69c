/*
 * Suspending string key-value storage; here it persists the device fingerprint.
 */
package ai.systema.configuration

interface SystemaKVStore {
    suspend fun read(key: String): String?

    suspend fun delete(key: String): String?

    suspend fun write(key: String, value: String)
}
