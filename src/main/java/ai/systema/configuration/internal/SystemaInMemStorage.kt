/*
 * Implements SystemaKVStore over the values map of a single SystemaCache, with string keys and
 * values.
 */
package ai.systema.configuration.internal

import ai.systema.configuration.SystemaKVStore
import ai.systema.model.config.SystemaCache

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Entries live only in this instance's memory. The mutex serializes read, write and delete.
 */
class SystemaInMemStorage: SystemaKVStore {
    private var cache = SystemaCache(mutableMapOf())
    private val cacheMutex = Mutex()

    /**
     * Returns null for a missing key; a present value is cast to String.
     */
    override suspend fun read(key: String): String? = cacheMutex.withLock { if(cache.values.containsKey(key)) {
        cache.values[key] as String
    } else null }

    /**
     * Returns the removed value, or null when the key was absent.
     */
    override suspend fun delete(key: String):  String? {
        return cacheMutex.withLock {
            cache.values.remove(key)
        }
    }

    override suspend fun write(key: String, value: String) {
        cacheMutex.withLock {
            // Writing an existing key overwrites its earlier value.
            cache.values[key] = value
        }
    }
}
