/*
 * Assembles tracker events for container displays, item clicks, page views, cart changes, wishlist
 * changes and purchases. It combines optional fields set on the builder with client identity data
 * taken from a Connector. Callers chain the internal setters, each of which returns the same
 * builder, and then call one suspend build method. Fields persist between builds, so a reused
 * builder carries earlier values into later events unless they are overwritten. Each build draws a
 * fresh sequence number from the connector's clientUser, so the order of build calls sets the
 * order of sequence numbers.
 */
package ai.systema.helper

import ai.systema.connection.internal.Connector
import ai.systema.enums.TrackerEventType
import ai.systema.model.tracker.TrackEventDate
import ai.systema.model.tracker.curTrackEventDate
import ai.systema.model.tracker.cart.CartItem
import ai.systema.model.tracker.cart.CartItemAcquiredEvent
import ai.systema.model.tracker.cart.CartItemAcquisitionCompleteEvent
import ai.systema.model.tracker.cart.CartItemRelinquishedEvent
import ai.systema.model.tracker.cart.PurchaseOrder
import ai.systema.model.tracker.view.ContainerShownEvent
import ai.systema.model.tracker.view.ItemClickEvent
import ai.systema.model.tracker.view.ItemContainer
import ai.systema.model.tracker.view.PageViewEvent
import ai.systema.model.tracker.wishlist.WishlistItem
import ai.systema.model.tracker.wishlist.WishlistItemAcquiredEvent
import ai.systema.model.tracker.wishlist.WishlistItemRelinquishedEvent

/**
 * eventDate is evaluated once, when the builder is created, and stored in a val. Every event built
 * by one builder therefore carries the same date, however much later it is built.
 */
class TrackEventBuilder(
    private val connector: Connector,
    private val eventDate: TrackEventDate = curTrackEventDate
) {
    /**
     * productId and recId are read only by buildItemClickEvent and buildPageViewEvent. Set them
     * before calling either of those methods, or the event receives null.
     */
    private var productId: String? = null
    private var recId: String? = null
    private var referrer: String? = null
    private var url: String? = null
    /**
     * containers is read only by buildContainerShownEvent.
     */
    private var containers: List<ItemContainer>? = null
    /**
     * The single cartItem is read only by buildCartItemRelinquished, and the cartItems list only
     * by buildCartItemAcquired. Filling the other one leaves the event's item field null.
     */
    private var cartItem: CartItem? = null
    private var cartItems: List<CartItem>? = null
    /**
     * Like the cart fields, the single wishlistItem goes only to the relinquished event, and the
     * wishlistItems list only to the acquired event.
     */
    private var wishlistItem: WishlistItem? = null
    private var wishlistItems: List<WishlistItem>? = null
    /**
     * purchaseOrder is read only by buildCartAcquisitionComplete.
     */
    private var purchaseOrder: PurchaseOrder? = null

    /**
     * Every setter accepts null, which clears a value left over from an earlier build on the same
     * builder.
     */
    internal fun setProductId(productId: String?): TrackEventBuilder {
        this.productId = productId
        return this
    }

    internal fun setRecId(recId: String?): TrackEventBuilder {
        this.recId = recId
        return this
    }

    internal fun setReferrer(referrer: String?): TrackEventBuilder {
        this.referrer = referrer
        return this
    }

    internal fun setUrl(url: String?): TrackEventBuilder {
        this.url = url
        return this
    }

    internal fun setContainers(containers: List<ItemContainer>?): TrackEventBuilder {
        this.containers = containers
        return this
    }

    internal fun setCartItem(item: CartItem?): TrackEventBuilder {
        this.cartItem = item
        return this
    }

    internal fun setCartItems(items: List<CartItem>?): TrackEventBuilder {
        this.cartItems = items
        return this
    }

    internal fun setWishlistItem(item: WishlistItem?): TrackEventBuilder {
        this.wishlistItem = item
        return this
    }

    internal fun setWishlistItems(items: List<WishlistItem>?): TrackEventBuilder {
        this.wishlistItems = items
        return this
    }

    internal fun setPurchaseOrder(purchaseOrder: PurchaseOrder?): TrackEventBuilder {
        this.purchaseOrder = purchaseOrder
        return this
    }

    /**
     * Every build method awaits the connector's refreshDynamicConfig before any event field is
     * read. Uses referrer, url and containers and ignores productId and recId.
     */
    internal suspend fun buildContainerShownEvent(): ContainerShownEvent {
        this.connector.refreshDynamicConfig()
        // clientUser.nextSeq() is called once per build, even if the event is never sent.
        return ContainerShownEvent(
            this.connector.credentials.clientID.raw,
            this.connector.credentials.environment.value,
            this.connector.clientUser.fingerprint,
            this.connector.clientUser.sessionId,
            this.connector.clientUser.userAgent,
            this.connector.clientUser.userIdHash,
            this.connector.clientUser.nextSeq(),
            TrackerEventType.ContainerShown,
            this.referrer,
            this.url,
            this.eventDate,
            this.containers,
            "0.1.0-alpha"
        )
    }

    /**
     * Uses productId, recId, referrer and url, and ignores containers, the item fields and
     * purchaseOrder.
     */
    internal suspend fun buildItemClickEvent(): ItemClickEvent {
        this.connector.refreshDynamicConfig()
        // Arguments are positional, and productId and recId are both String?. Swapping them would
        // still compile and would send mismatched values. The trailing "0.1.0-alpha" literal is
        // repeated in all eight build methods, so changing it means editing each one.
        return ItemClickEvent(
            this.connector.credentials.clientID.raw,
            this.connector.credentials.environment.value,
            this.connector.clientUser.fingerprint,
            this.connector.clientUser.sessionId,
            this.connector.clientUser.userAgent,
            this.connector.clientUser.userIdHash,
            this.connector.clientUser.nextSeq(),
            this.productId,
            this.recId,
            TrackerEventType.ItemClicked,
            this.referrer,
            this.url,
            this.eventDate,
            "0.1.0-alpha"
        )
    }

    /**
     * Takes the same fields in the same order as buildItemClickEvent. Only the event type,
     * PageView, differs.
     */
    internal suspend fun buildPageViewEvent(): PageViewEvent {
        this.connector.refreshDynamicConfig()
        return PageViewEvent(
            this.connector.credentials.clientID.raw,
            this.connector.credentials.environment.value,
            this.connector.clientUser.fingerprint,
            this.connector.clientUser.sessionId,
            this.connector.clientUser.userAgent,
            this.connector.clientUser.userIdHash,
            this.connector.clientUser.nextSeq(),
            this.productId,
            this.recId,
            TrackerEventType.PageView,
            this.referrer,
            this.url,
            this.eventDate,
            "0.1.0-alpha"
        )
    }

    /**
     * Sends the whole cartItems list under the AddToCart event type. If only setCartItem was
     * called, the list is null.
     */
    internal suspend fun buildCartItemAcquired(): CartItemAcquiredEvent {
        this.connector.refreshDynamicConfig()
        return CartItemAcquiredEvent(
            this.connector.credentials.clientID.raw,
            this.connector.credentials.environment.value,
            this.connector.clientUser.fingerprint,
            this.connector.clientUser.sessionId,
            this.connector.clientUser.userAgent,
            this.connector.clientUser.userIdHash,
            this.connector.clientUser.nextSeq(),
            TrackerEventType.AddToCart,
            this.referrer,
            this.url,
            this.eventDate,
            this.cartItems,
            "0.1.0-alpha"
        )
    }

    /**
     * Sends the single cartItem under RemoveFromCart. A list set through setCartItems is not used
     * here.
     */
    internal suspend fun buildCartItemRelinquished(): CartItemRelinquishedEvent {
        this.connector.refreshDynamicConfig()
        return CartItemRelinquishedEvent(
            this.connector.credentials.clientID.raw,
            this.connector.credentials.environment.value,
            this.connector.clientUser.fingerprint,
            this.connector.clientUser.sessionId,
            this.connector.clientUser.userAgent,
            this.connector.clientUser.userIdHash,
            this.connector.clientUser.nextSeq(),
            TrackerEventType.RemoveFromCart,
            this.referrer,
            this.url,
            this.eventDate,
            this.cartItem,
            "0.1.0-alpha"
        )
    }

    /**
     * Carries purchaseOrder under the Purchase event type, and no cart items. The order must be
     * set with setPurchaseOrder beforehand, or the event holds null.
     */
    internal suspend fun buildCartAcquisitionComplete(): CartItemAcquisitionCompleteEvent {
        this.connector.refreshDynamicConfig()
        return CartItemAcquisitionCompleteEvent(
            this.connector.credentials.clientID.raw,
            this.connector.credentials.environment.value,
            this.connector.clientUser.fingerprint,
            this.connector.clientUser.sessionId,
            this.connector.clientUser.userAgent,
            this.connector.clientUser.userIdHash,
            this.connector.clientUser.nextSeq(),
            TrackerEventType.Purchase,
            this.referrer,
            this.url,
            this.eventDate,
            this.purchaseOrder,
            "0.1.0-alpha"
        )
    }

    /**
     * Sends the wishlistItems list under AddToWishlist, mirroring buildCartItemAcquired.
     */
    internal suspend fun buildWishlistItemAcquired(): WishlistItemAcquiredEvent {
        this.connector.refreshDynamicConfig()
        return WishlistItemAcquiredEvent(
            this.connector.credentials.clientID.raw,
            this.connector.credentials.environment.value,
            this.connector.clientUser.fingerprint,
            this.connector.clientUser.sessionId,
            this.connector.clientUser.userAgent,
            this.connector.clientUser.userIdHash,
            this.connector.clientUser.nextSeq(),
            TrackerEventType.AddToWishlist,
            this.referrer,
            this.url,
            this.eventDate,
            this.wishlistItems,
            "0.1.0-alpha"
        )
    }

    /**
     * Sends the single wishlistItem under RemoveFromWishlist, mirroring buildCartItemRelinquished.
     */
    internal suspend fun buildWishlistItemRelinquished(): WishlistItemRelinquishedEvent {
        this.connector.refreshDynamicConfig()
        return WishlistItemRelinquishedEvent(
            this.connector.credentials.clientID.raw,
            this.connector.credentials.environment.value,
            this.connector.clientUser.fingerprint,
            this.connector.clientUser.sessionId,
            this.connector.clientUser.userAgent,
            this.connector.clientUser.userIdHash,
            this.connector.clientUser.nextSeq(),
            TrackerEventType.RemoveFromWishlist,
            this.referrer,
            this.url,
            this.eventDate,
            this.wishlistItem,
            "0.1.0-alpha"
        )
    }

}
