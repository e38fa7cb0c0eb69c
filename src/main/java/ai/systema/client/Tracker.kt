/*
 * Declares suspend calls that report shopper activity (page views, clicks, shown containers, cart
 * and wishlist changes, completed orders), each returning the raw HttpResponse; SystemaAI extends
 * it and the Tracker factory builds it from a Connector.
 */
package ai.systema.client

import ai.systema.model.tracker.cart.CartItem
import ai.systema.model.tracker.cart.PurchaseOrder
import ai.systema.model.tracker.view.ItemContainer
import ai.systema.model.tracker.wishlist.WishlistItem
import io.ktor.client.statement.HttpResponse

interface Tracker {
    /**
     * Only productId is required; url, recId and referrer default to empty strings.
     */
    suspend fun trackPageViewed(productId: String, url: String = "", recId: String = "", referrer: String = "") : HttpResponse
    suspend fun trackItemClicked(productId: String, url: String = "", recId: String = "", referrer: String = "") : HttpResponse

    suspend fun trackContainerShown(containers: List<ItemContainer>, url: String? = "", referrer: String? = "") : HttpResponse
    /**
     * Cart, order and wishlist calls require url, while referrer is nullable and defaults to an
     * empty string.
     */
    suspend fun trackItemAcquired(items: List<CartItem>, url: String, referrer: String? = "") : HttpResponse
    suspend fun trackItemRelinquished(item: CartItem, url: String, referrer: String? = ""): HttpResponse
    suspend fun trackAcquisitionComplete(order: PurchaseOrder, url: String, referrer: String? = ""): HttpResponse

    suspend fun trackWishlistAcquired(items: List<WishlistItem>, url: String, referrer: String? = ""): HttpResponse
    suspend fun trackWishlistRelinquished(item: WishlistItem, url: String, referrer: String? = ""): HttpResponse
}
