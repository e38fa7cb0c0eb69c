package ai.systema.model.index

import kotlinx.serialization.Serializable

/**
 * A product as results carry it; [recId] ties it to the result it came in.
 */
@Serializable
data class Product(
    val id: String,
    val recId: String = "",
    val title: String? = null,
    val category: String? = null,
    val price: Double? = null,
)
