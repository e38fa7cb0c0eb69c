package ai.systema.model.config

import kotlinx.serialization.Serializable

/**
 * The values a key-value store holds, saved as JSON by the Android storage.
 */
@Serializable
data class SystemaCache(val values: MutableMap<String, String>)
