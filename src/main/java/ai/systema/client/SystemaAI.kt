package ai.systema.client

import ai.systema.configuration.Configuration
import ai.systema.configuration.Credentials

/**
 * The `SystemaAI` interface provides a unified entry point for interacting with various modules
 * such as recommendations, tracking, search, and configuration settings.
 *
 * This interface aggregates functionality from multiple underlying modules, providing shared
 * configuration and credentials across all included capabilities.
 */
interface SystemaAI: Configuration, Credentials, Tracker, Recommender, SmartSearch, SmartSuggest {
    /**
     * Values are typed Any here; read them typed with getMeta.
     */
    val meta: Map<String, Any>

    /**
     * Initializes Systema for use.
     */
    suspend fun initialize()

    /**
     * Returns the meta map as a map with values of type T.
     *
     * @return <String, T> Map with type of T.
     * @throws IllegalStateException if the meta map cannot be converted
     */
    fun <T> SystemaAI.getMeta(): Map<String, T>  {
        try {
            // T is erased, so this cast checks no values. A value of another type fails with
            // ClassCastException only where the caller reads it.
            @Suppress("UNCHECKED_CAST")
            return meta.mapValues { it.value } as Map<String, T>
        } catch (e: Exception) {
            throw IllegalStateException("Meta cannot be converted into a map of <String, T>", e)
        }
    }
}
