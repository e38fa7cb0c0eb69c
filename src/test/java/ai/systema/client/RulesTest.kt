/*
 * Checks the client's input rules and small helpers. It covers payload validation before any
 * request, session reuse by age, in-memory store semantics, limits on ClientID and APIKey, and
 * logger thresholds. A fresh server, store and client are created for each test, and the server is
 * closed afterwards.
 */
package ai.systema.client

import ai.systema.TestServer
import ai.systema.configuration.internal.SystemaInMemStorage
import ai.systema.enums.EndpointType
import ai.systema.exception.EmptyStringException
import ai.systema.helper.logging.SystemaLogLevel
import ai.systema.helper.logging.SystemaSimpleLogger
import ai.systema.model.APIKey
import ai.systema.model.ClientID
import ai.systema.model.request.RecommendationRequest
import ai.systema.model.request.RequestUser
import ai.systema.model.request.SmartSearchRequest
import ai.systema.model.request.SmartSuggestRequest
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import kotlin.time.Duration.Companion.minutes

class RulesTest {
    private val server = TestServer()
    private val kvStore = SystemaInMemStorage()
    private val client = SystemaAI("client-a", proxyUrls = EndpointType.values().associateWith { server.url }, kvStore = kvStore)

    @After
    fun stop() = server.close()

    @Test
    fun invalidPayloadsAreRefusedBeforeAnyRequest() = runBlocking {
        client.initialize()
        // Each call breaks one rule. Examples are a missing, blank or empty id, category or query,
        // and both id and category given where only one fits. Others are an id or category passed
        // to main trending or popular, an environment set in the request, and a user with an empty
        // third field.
        val refused = listOf<suspend () -> Any>(
            { client.getRelated() },
            { client.getSimilar(RecommendationRequest(id = " ")) },
            { client.getCategoryTrending(RecommendationRequest(category = "")) },
            { client.getCategoryPopular(RecommendationRequest(id = "p1", category = "shoes")) },
            { client.getTrending(RecommendationRequest(category = "shoes")) },
            { client.getPopular(RecommendationRequest(id = "p1")) },
            { client.smartSearch(SmartSearchRequest(query = "")) },
            { client.smartSuggest(SmartSuggestRequest(query = " ")) },
            { client.getTrending(RecommendationRequest(environment = "dev")) },
            { client.smartSearch(SmartSearchRequest(query = "shoe", user = RequestUser("f", "s", ""))) },
        )
        refused.forEachIndexed { index, call ->
            assertEquals("call $index", IllegalArgumentException::class.java, runCatching { call() }.exceptionOrNull()?.javaClass)
        }
        // An empty request log shows that validation happens before anything is sent.
        assertEquals(0, server.received.size)
    }

    @Test
    fun sessionIsReusedOnlyWhileYoung() = runBlocking {
        kvStore.write("sessionId", "young")
        // A 29-minute-old session is kept and a 31-minute-old one is replaced, so the age limit
        // lies between the two.
        kvStore.write("sessionCreatedAt", (Clock.System.now() - 29.minutes).toString())
        client.initialize()
        assertEquals("young", kvStore.read("sessionId"))

        val store = SystemaInMemStorage()
        store.write("sessionId", "old")
        store.write("sessionCreatedAt", (Clock.System.now() - 31.minutes).toString())
        // The second client uses a fresh store holding only the old session, so the first client's
        // state cannot interfere.
        SystemaAI("client-a", kvStore = store).initialize()
        assertNotEquals("old", store.read("sessionId"))
    }

    @Test
    fun inMemoryStorageReadsWritesAndDeletes() = runBlocking {
        kvStore.write("a", "1")
        // A second write to the same key overwrites the first value.
        kvStore.write("a", "2")
        assertEquals("2", kvStore.read("a"))
        // delete returns the removed value, and returns null once the key is gone.
        assertEquals("2", kvStore.delete("a"))
        assertNull(kvStore.read("a"))
        assertNull(kvStore.delete("a"))
    }

    @Test
    fun keysAndIdsMustBeFilledAndShort() {
        assertThrows(EmptyStringException::class.java) { ClientID(" ") }
        assertThrows(EmptyStringException::class.java) { APIKey("") }
        // Blank values throw EmptyStringException, while 257 characters throw
        // IllegalArgumentException instead.
        assertThrows(IllegalArgumentException::class.java) { ClientID("c".repeat(257)) }
        assertThrows(IllegalArgumentException::class.java) { APIKey("k".repeat(257)) }
        // An empty client id passed straight to SystemaAI fails the same way as ClientID(" ").
        assertThrows(EmptyStringException::class.java) { SystemaAI("", kvStore = kvStore) }
    }

    @Test
    fun loggerPrintsOnlyUpToItsThreshold() {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // Standard output is captured here and restored in finally, so later tests print normally
        // even if the logger throws.
        System.setOut(PrintStream(out, true))
        try {
            SystemaSimpleLogger("warn-logger", SystemaLogLevel.WARN).run {
                debug("d1"); info("i1"); warn("w1"); error("e1")
            }
            // Level NONE suppresses even error output.
            SystemaSimpleLogger("silent", SystemaLogLevel.NONE).error("e2")
        } finally {
            System.setOut(stdout)
        }
        val lines = out.toString().lines().filter { it.isNotBlank() }
        // substringAfter(' ') drops whatever precedes the first space on each line. At WARN, only
        // the warn and error lines are printed, in call order.
        assertEquals(listOf("WARN warn-logger - w1", "ERROR warn-logger - e1"), lines.map { it.substringAfter(' ') })
    }
}
