/*
 * Search payload; query may be null here, and environment and user are mutable.
 */
package ai.systema.model.request

import kotlinx.serialization.Serializable

@Serializable
data class SmartSearchRequest(
    val query: String? = null,
    var environment: String? = null,
    var user: RequestUser? = null,
)
