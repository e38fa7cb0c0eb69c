/*
 * One cart line with capitalised JSON keys; only item id and quantity are required, while price
 * and currency default to null.
 */
package ai.systema.model.tracker.cart

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CartItem(
    @SerialName("ItemId") val itemId: String,
    @SerialName("Quantity") val quantity: Int,
    @SerialName("Price") val price: Double? = null,
    @SerialName("Currency") val currency: String? = null,
)
