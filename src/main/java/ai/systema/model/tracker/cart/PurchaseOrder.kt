/*
 * A completed order: every field is required, including the list of CartItem lines, and all keys
 * serialize capitalised.
 */
package ai.systema.model.tracker.cart

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PurchaseOrder(
    @SerialName("OrderId") val orderId: String,
    @SerialName("ChargedAmount") val chargedAmount: Double,
    @SerialName("Currency") val currency: String,
    @SerialName("Items") val items: List<CartItem>,
)
