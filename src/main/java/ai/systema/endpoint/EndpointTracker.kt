/*
 * Sends tracking events through eight suspending methods, one per event class: page view, item
 * click, container shown, two cart changes, purchase completion and two wishlist changes. Each
 * method takes its event and optional RequestOptions. Unlike the recommendation and search
 * endpoints, they return ktor's raw HttpResponse rather than a decoded model, so callers read the
 * status or body themselves.
 */
package ai.systema.endpoint

import ai.systema.connection.RequestOptions
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.internal.EndpointTrackerImpl
import ai.systema.model.tracker.cart.CartItemAcquiredEvent
import ai.systema.model.tracker.cart.CartItemAcquisitionCompleteEvent
import ai.systema.model.tracker.cart.CartItemRelinquishedEvent
import ai.systema.model.tracker.view.ContainerShownEvent
import ai.systema.model.tracker.view.ItemClickEvent
import ai.systema.model.tracker.view.PageViewEvent
import ai.systema.model.tracker.wishlist.WishlistItemAcquiredEvent
import ai.systema.model.tracker.wishlist.WishlistItemRelinquishedEvent
import io.ktor.client.statement.HttpResponse

interface EndpointTracker {
    suspend fun sendPageViewEvent(event: PageViewEvent, requestOptions: RequestOptions? = null): HttpResponse
    suspend fun sendItemClickEvent(event: ItemClickEvent, requestOptions: RequestOptions? = null): HttpResponse
    suspend fun sendContainerShownEvent(event: ContainerShownEvent, requestOptions: RequestOptions? = null): HttpResponse
    suspend fun sendCartItemAcquiredEvent(event: CartItemAcquiredEvent, requestOptions: RequestOptions? = null): HttpResponse
    suspend fun sendCartItemRelinquishedEvent(event: CartItemRelinquishedEvent, requestOptions: RequestOptions? = null): HttpResponse
    suspend fun sendCartItemAcquisitionCompleteEvent(event: CartItemAcquisitionCompleteEvent, requestOptions: RequestOptions? = null): HttpResponse
    suspend fun sendWishlistItemAcquiredEvent(event: WishlistItemAcquiredEvent, requestOptions: RequestOptions? = null): HttpResponse
    suspend fun sendWishlistItemRelinquishedEvent(event: WishlistItemRelinquishedEvent, requestOptions: RequestOptions? = null): HttpResponse
}

/**
 * This factory returns an EndpointTrackerImpl bound to the connector, so callers depend only on
 * the interface.
 */
fun EndpointTracker(connector: Connector): EndpointTracker = EndpointTrackerImpl(connector)
