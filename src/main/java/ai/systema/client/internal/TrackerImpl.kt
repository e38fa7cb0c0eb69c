/*
 * Turns each tracking call into an event and sends it. Each method makes a new TrackEventBuilder
 * from the shared connector, sets the inputs for its kind of event, builds that event and passes
 * it to the matching send method on the endpoint, returning that call's HttpResponse. Besides the
 * two constructor references, the class keeps no state between calls. All methods suspend, so
 * callers must run them inside a coroutine.
 */
package ai.systema.client.internal

import ai.systema.client.Tracker
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.EndpointTracker
import ai.systema.helper.TrackEventBuilder
import ai.systema.model.tracker.cart.CartItem
import ai.systema.model.tracker.cart.PurchaseOrder
import ai.systema.model.tracker.view.ItemContainer
import ai.systema.model.tracker.wishlist.WishlistItem

import io.ktor.client.statement.HttpResponse

/**
 * The connector only goes into each new builder, and the endpoint only does the sending.
 */
class TrackerImpl(private val connector: Connector, private val endpoint: EndpointTracker) : Tracker {
    /**
     * Here url and referrer may be null; they are passed on to the builder as given.
     */
    override suspend fun trackContainerShown(
        containers: List<ItemContainer>,
        url: String?,
        referrer: String?
    ): HttpResponse {
        val trackedEvent = TrackEventBuilder(connector)
            .setContainers(containers)
            .setReferrer(referrer).setUrl(url)
            .buildContainerShownEvent()
        return endpoint.sendContainerShownEvent(trackedEvent)
    }

    /**
     * Unlike the container and cart calls, all four arguments here are non-null strings.
     */
    override suspend fun trackPageViewed(
        productId: String,
        url: String,
        recId: String,
        referrer: String
    ): HttpResponse {
        val trackedEvent = TrackEventBuilder(connector).setProductId(productId)
            .setRecId(recId).setReferrer(referrer).setUrl(url)
            .buildPageViewEvent()
        return endpoint.sendPageViewEvent(trackedEvent)
    }

    /**
     * Sets the same four inputs as trackPageViewed but calls buildItemClickEvent and sends the
     * event to the click endpoint.
     */
    override suspend fun trackItemClicked(
        productId: String,
        url: String,
        recId: String,
        referrer: String
    ): HttpResponse {
        val trackedEvent = TrackEventBuilder(connector)
            .setProductId(productId).setRecId(recId)
            .setReferrer(referrer).setUrl(url)
            .buildItemClickEvent()
        return endpoint.sendItemClickEvent(trackedEvent)
    }

    /**
     * Takes a list of cart items through setCartItems, while trackItemRelinquished sets a single
     * item with setCartItem.
     */
    override suspend fun trackItemAcquired(
        items: List<CartItem>,
        url: String,
        referrer: String?
    ): HttpResponse {
        val trackedEvent = TrackEventBuilder(connector)
            .setCartItems(items)
            .setReferrer(referrer).setUrl(url)
            .buildCartItemAcquired()
        return endpoint.sendCartItemAcquiredEvent(trackedEvent)
    }

    override suspend fun trackItemRelinquished(
        item: CartItem,
        url: String,
        referrer: String?
    ): HttpResponse {
        val trackedEvent = TrackEventBuilder(connector)
            .setCartItem(item)
            .setReferrer(referrer).setUrl(url)
            .buildCartItemRelinquished()
        return endpoint.sendCartItemRelinquishedEvent(trackedEvent)
    }

    /**
     * The whole order goes into one event, which sendCartItemAcquisitionCompleteEvent sends.
     */
    override suspend fun trackAcquisitionComplete(
        order: PurchaseOrder,
        url: String,
        referrer: String?
    ): HttpResponse {
        val trackedEvent = TrackEventBuilder(connector)
            .setPurchaseOrder(order)
            .setReferrer(referrer).setUrl(url)
            .buildCartAcquisitionComplete()
        return endpoint.sendCartItemAcquisitionCompleteEvent(trackedEvent)
    }

    /**
     * This is the wishlist version of trackItemAcquired: a list of items, a non-null url and a
     * nullable referrer.
     */
    override suspend fun trackWishlistAcquired(
        items: List<WishlistItem>,
        url: String,
        referrer: String?
    ): HttpResponse {
        val trackedEvent = TrackEventBuilder(connector)
            .setWishlistItems(items)
            .setReferrer(referrer)
            .setUrl(url)
            .buildWishlistItemAcquired()
        return endpoint.sendWishlistItemAcquiredEvent(trackedEvent)
    }

    /**
     * Removes one wishlist item, like trackItemRelinquished does for the cart.
     */
    override suspend fun trackWishlistRelinquished(
        item: WishlistItem,
        url: String,
        referrer: String?
    ): HttpResponse {
        val trackedEvent = TrackEventBuilder(connector)
            .setWishlistItem(item)
            .setReferrer(referrer).setUrl(url)
            .buildWishlistItemRelinquished()
        return endpoint.sendWishlistItemRelinquishedEvent(trackedEvent)
    }

}
