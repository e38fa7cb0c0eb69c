/*
 * Runs the client once from start to finish against a single base url. It builds a SystemaAI with
 * every endpoint type pointed at that url and an in-memory store, then calls initialize(). It
 * prints trending, related, search and suggestion results, then sends a click, a cart add and a
 * purchase event and prints each reply's status. All calls run one after another inside
 * runBlocking.
 */
package ai.systema.example

import ai.systema.client.SystemaAI
import ai.systema.configuration.internal.SystemaInMemStorage
import ai.systema.enums.EndpointType
import ai.systema.helper.logging.SystemaLogLevel
import ai.systema.model.index.Product
import ai.systema.model.request.RecommendationRequest
import ai.systema.model.request.SmartSearchRequest
import ai.systema.model.request.SmartSuggestRequest
import ai.systema.model.tracker.cart.CartItem
import ai.systema.model.tracker.cart.PurchaseOrder
import kotlinx.coroutines.runBlocking

/**
 * Uses the library as an app would, against the API at the url given first (the stub in stubs/).
 */
fun main(args: Array<String>) = runBlocking {
    // Throws NoSuchElementException when no argument is given.
    val apiUrl = args.first()
    val systema = SystemaAI(
        "example-shop",
        logLevel = SystemaLogLevel.NONE,
        proxyUrls = EndpointType.values().associateWith { apiUrl },
        kvStore = SystemaInMemStorage(),
    )
    systema.initialize()

    fun show(title: String, products: List<Product>) =
        println("$title: " + products.joinToString { "${it.id} (${it.title})" })

    val trending = systema.getTrending()
    show("Trending", trending.results)
    // The related, click and cart calls all use the last trending product, so an empty trending
    // list stops the run here.
    val product = trending.results.last()
    show("Related to ${product.id}", systema.getRelated(RecommendationRequest(id = product.id)).results)
    show("Search 'trail running'", systema.smartSearch(SmartSearchRequest(query = "trail running")).results)
    println("Suggestions for 'ru': " + systema.smartSuggest(SmartSuggestRequest(query = "ru")).results)

    val url = "https://example-shop.test/products/${product.id}"
    val item = CartItem(product.id, 2, product.price, "EUR")
    // The charged amount is quantity times price, or 0.0 when the product has no price: a price of
    // 12.5 gives 25.0.
    val order = PurchaseOrder("order-1", 2 * (product.price ?: 0.0), "EUR", listOf(item))
    println("trackItemClicked: " + systema.trackItemClicked(product.id, url, product.recId).status.value)
    println("trackItemAcquired: " + systema.trackItemAcquired(listOf(item), url).status.value)
    println("trackAcquisitionComplete: " + systema.trackAcquisitionComplete(order, url).status.value)
    show("Popular now", systema.getPopular().results)
}
