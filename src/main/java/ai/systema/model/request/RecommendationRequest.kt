package ai.systema.model.request

import kotlinx.serialization.Serializable

/**
 * [id] names a product and [category] a category; [environment] and [user] are filled by the SDK.
 */
@Serializable
data class RecommendationRequest(
    val id: String? = null,
    val category: String? = null,
    var environment: String? = null,
    var user: RequestUser? = null,
)
