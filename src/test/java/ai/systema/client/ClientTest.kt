/*
 * Tests the public SystemaAI client end to end against a local TestServer, which records each
 * request and replies with whatever its answer lambda returns. Every test builds one client with
 * all endpoint types pointed at that server and calls initialize first. It then makes one group of
 * calls and inspects server.received for the path, the headers and the JSON body of each request.
 * The shared in-memory store holds the fingerprint and session id written by initialize, and the
 * tests compare request bodies and tracker events against those stored values. The server is
 * closed after each test.
 */
package ai.systema.client

import ai.systema.TestServer
import ai.systema.configuration.internal.SystemaInMemStorage
import ai.systema.connection.RequestOptions
import ai.systema.enums.EndpointType
import ai.systema.exception.UnreachableHostsException
import ai.systema.model.request.RecommendationRequest
import ai.systema.model.request.SmartSearchRequest
import ai.systema.model.request.SmartSuggestRequest
import ai.systema.model.response.RecommendationResponse
import ai.systema.model.tracker.cart.CartItem
import ai.systema.model.tracker.cart.PurchaseOrder
import ai.systema.model.tracker.view.ItemContainer
import ai.systema.model.tracker.view.prepContainerItem
import ai.systema.model.tracker.wishlist.WishlistItem
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ClientTest {
    private val server = TestServer()
    private val kvStore = SystemaInMemStorage()
    /**
     * Every endpoint type maps to the same server URL, so each call lands on one recorder. The
     * store is kept in a field so the tests can read back what initialize wrote.
     */
    private val client = SystemaAI(
        "client-a",
        apiKey = "key-a",
        proxyUrls = EndpointType.values().associateWith { server.url },
        kvStore = kvStore,
    )

    @After
    fun stop() = server.close()

    @Test
    fun initializeKeepsFingerprintAndSessionInTheStore() = runBlocking {
        client.initialize()
        val fingerprint = kvStore.read("fingerprint")
        val sessionId = kvStore.read("sessionId")
        assertNotNull(fingerprint)
        assertNotNull(sessionId)
        assertNotNull(kvStore.read("sessionCreatedAt"))

        // The second client shares the store and points only Tracker at the server, so its event
        // can only carry the fingerprint and session it read from that store.
        val again = SystemaAI("client-a", proxyUrls = mapOf(EndpointType.Tracker to server.url), kvStore = kvStore)
        again.initialize()
        again.trackPageViewed("p1")
        // single() passes only if neither initialize call sent anything to the server; the page
        // view is the one recorded request.
        val event = server.received.single().json
        assertEquals(fingerprint, event["Fingerprint"]!!.jsonPrimitive.content)
        assertEquals(sessionId, event["SessionId"]!!.jsonPrimitive.content)
    }

    @Test
    fun recommendationsPostToTheirPathsAndParseTheAnswer() = runBlocking {
        client.initialize()
        // The answer echoes the request path into resultId, which ties each response to its own
        // call. The unknown "extra" key must not break parsing.
        server.answer = { 200 to """{"resultId":"r-${it.path}","results":[{"id":"p2","recId":"rec-2"}],"extra":1}""" }
        // The explicit pair type is needed because the list holds suspend lambdas that all return
        // RecommendationResponse.
        val calls = listOf<Pair<String, suspend () -> RecommendationResponse>>(
            "/v1/product/related" to { client.getRelated(RecommendationRequest(id = "p1")) },
            "/v1/product/complementary" to { client.getComplementary(RecommendationRequest(id = "p1")) },
            "/v1/product/similar" to { client.getSimilar(RecommendationRequest(id = "p1")) },
            "/v1/category/trending" to { client.getCategoryTrending(RecommendationRequest(category = "shoes")) },
            "/v1/category/popular" to { client.getCategoryPopular(RecommendationRequest(category = "shoes")) },
            "/v1/main/trending" to { client.getTrending() },
            "/v1/main/popular" to { client.getPopular() },
        )
        for ((path, call) in calls) {
            val response = call()
            assertEquals("r-$path", response.resultId)
            assertEquals("rec-2", response.results.single().recId)
            // Calls run one at a time, so the last recorded request belongs to the call just made.
            val sent = server.received.last()
            assertEquals(path, sent.path)
            assertEquals("client-a", sent.headers["x-client-id"])
            assertEquals("key-a", sent.headers["x-api-key"])
            // Every recommendation body must carry environment "dev" and a user object whose
            // fingerprint matches the stored one.
            assertEquals("dev", sent.json["environment"]!!.jsonPrimitive.content)
            assertEquals(kvStore.read("fingerprint"), sent.json["user"]!!.jsonObject["fingerprint"]!!.jsonPrimitive.content)
        }
        // The indices follow the list order: entry 0 is getRelated with id p1, and entry 3 is
        // getCategoryTrending with category shoes.
        assertEquals("p1", server.received.first().json["id"]!!.jsonPrimitive.content)
        assertEquals("shoes", server.received[3].json["category"]!!.jsonPrimitive.content)
    }

    @Test
    fun smartSearchPostsTheQuery() = runBlocking {
        client.initialize()
        server.answer = { 200 to """{"resultId":"s1","results":[{"id":"p3","recId":"rec-3"}]}""" }
        val response = client.smartSearch(SmartSearchRequest(query = "red shoe"))
        assertEquals("p3", response.results.single().id)
        val sent = server.received.single()
        assertEquals("/v1/smart-search", sent.path)
        assertEquals("red shoe", sent.json["query"]!!.jsonPrimitive.content)
        // The search body's user object must carry the session id that initialize stored.
        assertEquals(kvStore.read("sessionId"), sent.json["user"]!!.jsonObject["sessionId"]!!.jsonPrimitive.content)
    }

    @Test
    fun smartSuggestPostsThePrefix() = runBlocking {
        client.initialize()
        // Suggest results are plain strings rather than objects with id and recId.
        server.answer = { 200 to """{"resultId":"g1","results":["red shoe","red shirt"]}""" }
        val response = client.smartSuggest(SmartSuggestRequest(query = "red"))
        assertEquals(listOf("red shoe", "red shirt"), response.results)
        val sent = server.received.single()
        assertEquals("/v1/suggest", sent.path)
        assertEquals("red", sent.json["query"]!!.jsonPrimitive.content)
        assertEquals("dev", sent.json["environment"]!!.jsonPrimitive.content)
    }

    @Test
    fun trackingPostsEachEvent() = runBlocking {
        client.initialize()
        val item = CartItem("p1", 2, 9.5, "EUR")
        // No answer is set here, so the server's default reply is used. Each of the eight tracker
        // calls must still report status 200.
        val statuses = listOf(
            client.trackPageViewed("p1", "https://shop/p1", "rec-1", "https://shop/"),
            client.trackItemClicked("p1", "https://shop/p1", "rec-1", "https://shop/"),
            client.trackContainerShown(listOf(ItemContainer(listOf(prepContainerItem("rec-1")), "r1")), "https://shop/", "https://shop/"),
            client.trackItemAcquired(listOf(item), "https://shop/cart", "https://shop/p1"),
            client.trackItemRelinquished(item, "https://shop/cart", "https://shop/p1"),
            client.trackAcquisitionComplete(PurchaseOrder("o1", 19.0, "EUR", listOf(item)), "https://shop/done", "https://shop/cart"),
            client.trackWishlistAcquired(listOf(WishlistItem("p2")), "https://shop/p2", "https://shop/"),
            client.trackWishlistRelinquished(WishlistItem("p2"), "https://shop/p2", "https://shop/"),
        ).map { it.status.value }
        assertEquals(List(8) { 200 }, statuses)

        // The map both asserts that every event went to /v1/tracker and extracts its JSON for the
        // checks below.
        val events = server.received.map { assertEquals("/v1/tracker", it.path); it.json }
        // Event types follow call order. For example, trackItemAcquired must send AddToCart and
        // trackAcquisitionComplete must send Purchase.
        assertEquals(
            listOf("PageView", "ItemClicked", "ContainerShown", "AddToCart", "RemoveFromCart", "Purchase", "AddToWishlist", "RemoveFromWishlist"),
            events.map { it["Type"]!!.jsonPrimitive.content },
        )
        // The list equals its sorted copy and has 8 distinct values, so Sequence strictly
        // increases across the eight events, for example 1..8 with no repeats.
        val sequences = events.map { it["Sequence"]!!.jsonPrimitive.int }
        assertEquals(sequences.sorted(), sequences)
        assertEquals(8, sequences.toSet().size)
        events.forEach {
            assertEquals("client-a", it["ClientId"]!!.jsonPrimitive.content)
            assertEquals(kvStore.read("fingerprint"), it["Fingerprint"]!!.jsonPrimitive.content)
            assertEquals(kvStore.read("sessionId"), it["SessionId"]!!.jsonPrimitive.content)
        }
        // events[1] is the ItemClicked event, which must keep the rec id, url and referrer passed
        // to trackItemClicked.
        assertEquals("rec-1", events[1]["RecId"]!!.jsonPrimitive.content)
        assertEquals("https://shop/p1", events[1]["Url"]!!.jsonPrimitive.content)
        assertEquals("https://shop/", events[1]["Referrer"]!!.jsonPrimitive.content)
        assertEquals("rec-1", events[2]["Containers"]!!.jsonArray[0].jsonObject["Items"]!!.jsonArray[0].jsonObject["RecId"]!!.jsonPrimitive.content)
        // events[3] is AddToCart, and Quantity 2 comes from CartItem("p1", 2, ...).
        assertEquals(2, events[3]["Items"]!!.jsonArray[0].jsonObject["Quantity"]!!.jsonPrimitive.int)
        assertEquals("p1", events[4]["Item"]!!.jsonObject["ItemId"]!!.jsonPrimitive.content)
        assertEquals("o1", events[5]["Order"]!!.jsonObject["OrderId"]!!.jsonPrimitive.content)
        // events[6] is AddToWishlist, which sends its items as an array, while the removal events
        // send a single Item object.
        assertEquals("p2", events[6]["Items"]!!.jsonArray[0].jsonObject["ItemId"]!!.jsonPrimitive.content)
    }

    @Test
    fun requestOptionsReachTheRequest() = runBlocking {
        client.initialize()
        server.answer = { 200 to """{"resultId":"r1"}""" }
        // The same options object is applied to one recommendation, one search and one suggest
        // call. The header must arrive as x-forwarded-for, and the parameter must arrive as the
        // query string page=2.
        val options = RequestOptions().apply {
            headerForwardedFor("127.0.0.2")
            parameter("page", 2)
        }
        client.getTrending(requestOptions = options)
        client.smartSearch(SmartSearchRequest(query = "shoe"), options)
        client.smartSuggest(SmartSuggestRequest(query = "sh"), options)
        server.received.forEach {
            assertEquals("127.0.0.2", it.headers["x-forwarded-for"])
            assertEquals("page=2", it.query)
        }

        // The server now waits 1500 ms before answering while the read timeout is 200. The timeout
        // must surface as UnreachableHostsException, and the 1400 ms bound proves the client gave
        // up before the reply arrived.
        server.answer = { Thread.sleep(1500); 200 to """{"resultId":"r1"}""" }
        val slow = RequestOptions().apply { readTimeout = 200 }
        val started = System.currentTimeMillis()
        val error = runCatching { client.getPopular(requestOptions = slow) }.exceptionOrNull()
        assertTrue(error.toString(), error is UnreachableHostsException)
        assertTrue(System.currentTimeMillis() - started < 1400)
    }
}
