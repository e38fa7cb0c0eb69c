package ai.systema.model.response

import kotlinx.serialization.Serializable

/**
 * [results] are completions of the query.
 */
@Serializable
data class SmartSuggestResponse(
    val resultId: String,
    val results: List<String> = emptyList(),
)
