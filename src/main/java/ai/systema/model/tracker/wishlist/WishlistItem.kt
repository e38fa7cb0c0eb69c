/*
 * One wishlist entry, serialized as an object with a single ItemId key.
 */
package ai.systema.model.tracker.wishlist

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WishlistItem(
    @SerialName("ItemId") val itemId: String,
)
