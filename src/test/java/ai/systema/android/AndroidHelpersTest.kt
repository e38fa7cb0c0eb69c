/*
 * Robolectric tests of the client's Android view helpers. Each test uses a fresh TestServer and a
 * client whose endpoints all point at it. A test tags or monitors views, then clicks, attaches or
 * lays them out on the main looper, and uses events to wait for the requests sent in the
 * background and check their JSON fields. The tests cover stored values, click and page-view
 * deduplication, one container event per response, non-blocking calls under slow or failing
 * answers, and explicit versus meta tag mappings.
 */
package ai.systema.android

import ai.systema.TestServer
import ai.systema.client.SystemaAI
import ai.systema.enums.EndpointType
import ai.systema.model.index.Product
import ai.systema.model.response.RecommendationResponse
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidHelpersTest {
    /**
     * Seven tag names are mapped to consecutive ids from 0x7f0a0001, so systema_product_id gets
     * 0x7f0a0001 and systema_visible gets 0x7f0a0007.
     */
    private val tagMapping = listOf(
        "systema_product_id", "systema_rec_id", "systema_product_url", "systema_result_id",
        "systema_container_url", "systema_observed", "systema_visible",
    ).mapIndexed { index, name -> name to 0x7f0a0001 + index }.toMap()
    private val server = TestServer()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Built last, because property initialisers run top to bottom and newClient needs server.url
     * and activity already set.
     */
    private val systema = newClient()

    private fun newClient() = runBlocking {
        // Every endpoint type goes to the local server, and the TAG_MAPPING meta entry supplies
        // the tag ids for calls that get no mapping of their own.
        SystemaAI(
            "client-a",
            proxyUrls = EndpointType.values().associateWith { server.url },
            meta = mapOf("TAG_MAPPING" to tagMapping),
            context = activity,
        )
    }

    /** The listeners send in the background: waits for [count] requests, then a moment for any extra one. */
    private fun events(count: Int): List<JsonObject> {
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 seconds; past the deadline the caller gets a shorter list
        // and its assertions fail.
        while (server.received.size < count && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // This extra wait lets a duplicate request arrive, so checks such as single() can catch
        // it; events(0) is only this wait.
        Thread.sleep(300)
        return server.received.map { it.json }
    }

    /**
     * A missing key throws through the !! instead of yielding null.
     */
    private fun String.of(event: JsonObject) = event[this]!!.jsonPrimitive.content

    private fun layOut(view: View) {
        view.requestLayout()
        // Idling the main looper runs the layout pass that requestLayout scheduled, so layout
        // listeners fire before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun stop() = server.close()

    @Test
    fun androidClientKeepsItsValuesInItsFile() = runBlocking {
        // A fingerprint must already be stored, written while the systema field was built, and a
        // second client must send that same value.
        val fingerprint = SystemaAndroidStorage(activity).read("fingerprint")
        assertNotNull(fingerprint)
        newClient().trackPageViewed("p1")
        assertEquals(fingerprint, "Fingerprint".of(events(1).single()))

        val storage = SystemaAndroidStorage(activity)
        storage.write("k", "v")
        assertEquals("v", SystemaAndroidStorage(activity).read("k"))
        assertEquals("v", storage.delete("k"))
        assertNull(SystemaAndroidStorage(activity).read("k"))
        // The canonical path compares equal to the resolved links under /proc/self/fd; the check
        // needs a /proc file system and expects no descriptor left open on systema.json.
        val file = File(activity.filesDir, "systema.json").canonicalFile.toPath()
        val open = File("/proc/self/fd").listFiles()!!.filter { runCatching { Files.readSymbolicLink(it.toPath()) }.getOrNull() == file }
        assertEquals(listOf<File>(), open)
    }

    @Test
    fun clickOnRecItemSendsItemClicked() {
        val view = TextView(activity)
        var appListenerRan = false
        // The trailing lambda is the app's own click listener, and the test expects it to run as
        // well.
        systema.monitorRecItem(view, Product("p1", "rec-1")) { appListenerRan = true }
        view.performClick()

        val event = events(1).single()
        assertEquals("ItemClicked", "Type".of(event))
        assertEquals("p1", "ProductId".of(event))
        assertEquals("rec-1", "RecId".of(event))
        // The url uses the client's apps host even though requests go to the proxy.
        assertEquals("https://client-a.apps.systema.ai/products/p1", "Url".of(event))
        assertTrue(appListenerRan)
    }

    @Test
    fun repeatedClickOrAttachOfOneProductIsSentOnce() {
        val item = TextView(activity)
        systema.monitorRecItem(item, Product("p1", "rec-1"))
        item.performClick()
        item.performClick()
        val page = TextView(activity)
        systema.monitorProductPage(page, Product("p2", "rec-2"))
        // Attaching the page, replacing it, then attaching it again must still give only one
        // PageView.
        listOf(page, TextView(activity), page).forEach {
            activity.setContentView(it)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf("ItemClicked", "PageView"), events(2).map { "Type".of(it) }.sorted())
    }

    @Test
    fun clicksReturnAtOnceWhileTheApiIsSlowOrFailing() {
        val view = TextView(activity)
        systema.monitorRecItem(view, Product("p1", "rec-1"))
        // The server now takes three seconds per answer, yet the click must return within 1.5
        // seconds.
        server.answer = { Thread.sleep(3000); 200 to "{}" }
        val started = System.currentTimeMillis()
        view.performClick()
        assertTrue(System.currentTimeMillis() - started < 1500)
        assertEquals("ItemClicked", "Type".of(events(1).single()))

        server.answer = { 500 to "{}" }
        val uncaught = CopyOnWriteArrayList<Throwable>()
        val default = Thread.getDefaultUncaughtExceptionHandler()
        // Any exception that reaches a thread's uncaught handler while answers fail with 500 is
        // collected, and none may occur.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        try {
            // Monitoring the same view again with another product yields a second click event.
            systema.monitorRecItem(view, Product("p2", "rec-2"))
            view.performClick()
            events(2)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(default)
        }
        assertEquals(listOf<Throwable>(), uncaught)
    }

    @Test
    fun viewWithoutProductIdSendsNothing() {
        val view = TextView(activity)
        // Listeners added to a view with no product tags must send no request.
        systema.addOnClickListener(view)
        view.performClick()
        systema.addOnAttachStateChangeListener(view)
        activity.setContentView(view)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, events(0).size)
    }

    @Test
    fun attachingProductPageSendsPageView() {
        val view = TextView(activity)
        systema.monitorProductPage(view, Product("p2", "rec-2"))
        activity.setContentView(view)
        shadowOf(Looper.getMainLooper()).idle()

        val event = events(1).single()
        assertEquals("PageView", "Type".of(event))
        assertEquals("p2", "ProductId".of(event))
    }

    private fun shownContainer(): LinearLayout {
        val container = LinearLayout(activity)
        listOf(Product("p1", "rec-1"), Product("p2", "rec-2")).forEach {
            container.addView(systema.addProductTags(TextView(activity).apply { text = it.id }, it))
        }
        // This untagged child must be left out of the container's items.
        container.addView(TextView(activity))
        systema.monitorRecContainer(container, RecommendationResponse("r1"))
        activity.setContentView(container)
        shadowOf(Looper.getMainLooper()).idle()
        return container
    }

    @Test
    fun visibleContainerSendsContainerShown() {
        shownContainer()
        val event = events(1).single()
        assertEquals("ContainerShown", "Type".of(event))
        assertEquals("https://client-a.apps.systema.ai/containers/r1", "Url".of(event))
        val container = event["Containers"]!!.jsonArray.single().jsonObject
        assertEquals("r1", "ResultId".of(container))
        assertEquals(listOf("rec-1", "rec-2"), container["Items"]!!.jsonArray.map { "RecId".of(it.jsonObject) })
    }

    @Test
    fun containerIsShownOnceForEachResponse() {
        val container = shownContainer()
        layOut(container)
        assertEquals(1, events(1).size)

        // Tagging with a new response r2 resets the observed tag to the string "false", and the
        // next layout sends a second event, for r2.
        systema.addContainerTags(container, RecommendationResponse("r2"))
        assertEquals("false", container.getTag(tagMapping.getValue("systema_observed")))
        layOut(container)
        assertEquals(listOf("r1", "r2"), events(2).map { "ResultId".of(it["Containers"]!!.jsonArray[0].jsonObject) })
    }

    @Test
    fun containerWithAnExplicitMappingIsShownOnce() {
        // This client has no meta mapping, and each call below is given tagMapping explicitly.
        val plain = runBlocking { SystemaAI("client-a", proxyUrls = EndpointType.values().associateWith { server.url }, context = activity) }
        val container = LinearLayout(activity)
        container.addView(plain.addProductTags(TextView(activity), Product("p1", "rec-1"), tagMapping))
        plain.addContainerTags(container, RecommendationResponse("r1"), tagMapping)
        plain.addOnLayoutChangeListener(container, tagMapping = tagMapping)
        activity.setContentView(container)
        shadowOf(Looper.getMainLooper()).idle()
        layOut(container)
        assertEquals("ContainerShown", "Type".of(events(1).single()))
    }

    @Test
    fun tagsUseTheGivenOrTheMetaMapping() {
        // Shifted ids: systema_rec_id moves from 0x7f0a0002 to 0x7f0a0102, so tags written with
        // own are absent under the meta ids.
        val own = tagMapping.mapValues { it.value + 0x100 }
        val view = systema.addProductTags(TextView(activity), Product("p1", "rec-1"), own)
        assertEquals("rec-1", view.getTag(own.getValue("systema_rec_id")))
        assertNull(view.getTag(tagMapping.getValue("systema_rec_id")))
        // With no mapping given, the meta mapping is used.
        systema.addContainerTags(view, RecommendationResponse("r1"))
        assertEquals("r1", view.getTag(tagMapping.getValue("systema_result_id")))

        assertThrows(IllegalArgumentException::class.java) {
            // A mapping that lacks a needed name makes the call throw IllegalArgumentException.
            systema.addProductTags(view, Product("p1"), own - "systema_product_url")
        }
        assertThrows(IllegalArgumentException::class.java) {
            systema.addContainerTags(view, RecommendationResponse("r1"), own - "systema_result_id")
        }
    }
}
