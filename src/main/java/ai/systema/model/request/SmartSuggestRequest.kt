/*
 * Suggest payload; unlike search, query is required and non-null, and the other fields stay
 * mutable.
 */
package ai.systema.model.request

import kotlinx.serialization.Serializable

@Serializable
data class SmartSuggestRequest(
    val query: String,
    var environment: String? = null,
    var user: RequestUser? = null,
)
