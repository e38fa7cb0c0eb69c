/*
 * Same shape as RecommendationResponse: resultId is required, and results is empty when absent
 * from the JSON.
 */
package ai.systema.model.response

import ai.systema.model.index.Product
import kotlinx.serialization.Serializable

@Serializable
data class SmartSearchResponse(
    val resultId: String,
    val results: List<Product> = emptyList(),
)
