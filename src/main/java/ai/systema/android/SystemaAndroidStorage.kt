/*
 * Keeps string key/value pairs in an in-memory SystemaCache map and mirrors that map as JSON in a
 * file in the app's private files directory. The constructor loads the file once. After that,
 * reads are served from memory, and each write or delete changes the map and then rewrites the
 * whole file. A coroutine Mutex serializes read, write and delete, while load runs only from init,
 * before the object is shared.
 */
package ai.systema.android

import ai.systema.configuration.SystemaKVStore
import ai.systema.helper.logging.SystemaLoggerFactory
import ai.systema.helper.logging.SystemaSimpleLogger
import ai.systema.model.config.SystemaCache

import android.content.Context

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream

import kotlin.text.Charsets

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

class SystemaAndroidStorage(context: Context) : SystemaKVStore {
    private val filePath = File(context.filesDir, "systema.json")
    /**
     * Starts empty and is replaced as a whole by load when the file holds non-blank JSON.
     */
    private var cache = SystemaCache(mutableMapOf())
    private val logger: SystemaSimpleLogger = SystemaLoggerFactory.logger(SystemaAndroidStorage::class.toString())
    private val cacheMutex = Mutex()

    init {
        load()
    }

    private fun load() {
        logger.debug("Loading systema settings from: ${filePath.absolutePath}")
        // A missing file is created empty and the cache stays empty; a later load then sees blank
        // content and also keeps the empty map.
        if (!filePath.isFile) {
            filePath.createNewFile()
            return // Create empty file
        }
        val inputStream: InputStream = FileInputStream(filePath)
        val content: String = inputStream.use { it.readBytes() }.toString(Charsets.UTF_8)
        if (!content.isBlank()) {
            // Content that does not decode as a SystemaCache makes decodeFromString throw, and
            // that exception leaves the constructor.
            this.cache = Json.decodeFromString(SystemaCache.serializer(), content)
            logger.debug("Reading systema settings was successful from: ${filePath.absolutePath}")
        }
    }

    private fun flush() {
        logger.debug("Writing systema settings from: ${filePath.absolutePath}")
        val json = Json.encodeToString(SystemaCache.serializer(), this.cache)
        // FileOutputStream truncates the file before writing, so after each flush the file holds
        // exactly the current map.
        FileOutputStream(filePath).use { it.write(json.toByteArray(Charsets.UTF_8)) }
        logger.debug("Writing systema settings was successful to: ${filePath.absolutePath}")
    }

    override suspend fun read(key: String): String? {
        // A missing key yields null; a present value is cast to String.
        return cacheMutex.withLock { if (cache.values.containsKey(key)) cache.values[key] as String else null }
    }

    override suspend fun delete(key: String): String? {
        // The lock keeps each map change and its flush together, so two writers never interleave
        // their file rewrites, and a read never sees the map mid-change.
        return cacheMutex.withLock {
            val res = cache.values.remove(key)
            flush()
            res
        }
    }

    override suspend fun write(key: String, value: String) {
        return cacheMutex.withLock {
            // An existing key is overwritten, and the file is rewritten even when the value is
            // unchanged.
            cache.values[key] = value
            flush()
        }
    }
}
