package ai.systema.enums

import kotlinx.serialization.Serializable

/**
 * The Type of a tracked event.
 */
@Serializable
enum class TrackerEventType {
    ContainerShown,
    ItemClicked,
    PageView,
    AddToCart,
    RemoveFromCart,
    Purchase,
    AddToWishlist,
    RemoveFromWishlist,
}
