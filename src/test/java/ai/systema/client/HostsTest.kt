/*
 * Tests host failover in Connector for the Recommend endpoint. Each test builds a Configuration
 * from a list of RetryableHost URLs and wraps it in an initialized SystemaImpl. It then checks
 * which hosts receive requests and which stay callable afterwards. Three kinds of host are used:
 * one answering 200, one answering 503, and a URL where nothing listens.
 */
package ai.systema.client

import ai.systema.TestServer
import ai.systema.client.internal.SystemaImpl
import ai.systema.configuration.Configuration
import ai.systema.configuration.Credentials
import ai.systema.configuration.RetryableHost
import ai.systema.configuration.internal.SystemaInMemStorage
import ai.systema.connection.internal.Connector
import ai.systema.connection.internal.hasFailed
import ai.systema.connection.internal.hasTimedOut
import ai.systema.enums.CallType
import ai.systema.enums.EndpointType
import ai.systema.exception.UnreachableHostsException
import ai.systema.model.APIKey
import ai.systema.model.ClientID
import io.ktor.client.features.ClientRequestException
import io.ktor.http.Url
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class HostsTest {
    private val good = TestServer().apply { answer = { 200 to """{"resultId":"r1"}""" } }
    private val broken = TestServer().apply { answer = { 503 to "{}" } }
    /**
     * ServerSocket(0) takes a free port and use closes it again, so nothing is listening at this
     * URL.
     */
    private val refused = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"

    @After
    fun stop() {
        good.close()
        broken.close()
    }

    /**
     * Only the Recommend endpoint gets hosts, in the given order, so the tests use recommendation
     * calls.
     */
    private fun connector(vararg urls: String) = Connector(
        Configuration(
            Credentials(ClientID("client-a"), APIKey("key-a")),
            hosts = mapOf(EndpointType.Recommend to urls.map { RetryableHost(Url(it)) }),
            kvStore = SystemaInMemStorage(),
        )
    )

    private fun client(connector: Connector) = SystemaImpl(connector, emptyMap()).also { runBlocking { it.initialize() } }

    @Test
    fun failedHostsAreSkippedAndMarkedDown() = runBlocking {
        // Hosts are tried in order. The refused URL fails, broken gets exactly one request and
        // answers 503, and good returns r1. Afterwards only good remains callable for reads.
        val connector = connector(refused, broken.url, good.url)
        assertEquals("r1", client(connector).getTrending().resultId)
        assertEquals(1, broken.received.size)
        assertEquals(1, good.received.size)
        assertEquals(listOf(good.url), connector.callableHosts(EndpointType.Recommend, CallType.Read).map { it.url.toString() })
    }

    @Test
    fun clientErrorIsRethrownWithoutTryingTheNextHost() {
        // A 404 is a client error. It is rethrown as ClientRequestException, and the next host is
        // never tried.
        broken.answer = { 404 to "{}" }
        val client = client(connector(broken.url, good.url))
        assertThrows(ClientRequestException::class.java) { runBlocking { client.getPopular() } }
        assertEquals(0, good.received.size)
    }

    @Test
    fun everyHostFailingThrowsUnreachableHosts() {
        val client = client(connector(refused, broken.url))
        val error = assertThrows(UnreachableHostsException::class.java) { runBlocking { client.getTrending() } }
        // Both hosts fail, and the exception carries one error per failed host.
        assertEquals(2, error.errors.size)
    }

    @Test
    fun hostStatusRules() = runBlocking {
        val connector = connector(refused, good.url)
        val (first, second) = connector.hosts.getValue(EndpointType.Recommend)
        // None of these hosts is callable for Write calls, so the Write list is empty.
        assertEquals(emptyList<RetryableHost>(), connector.callableHosts(EndpointType.Recommend, CallType.Write))

        // A timed-out host stays callable and waits longer next time.
        first.hasTimedOut()
        assertEquals(2, connector.callableHosts(EndpointType.Recommend, CallType.Read).size)
        // A timeout raises retryCount from 0 to 1 but keeps the host in the callable list.
        assertEquals(1, first.retryCount)

        // With every host down, all are reset and tried again.
        first.hasFailed()
        second.hasFailed()
        assertEquals(listOf(first, second), connector.callableHosts(EndpointType.Recommend, CallType.Read))
        // The reset also clears the retry count that hasTimedOut raised earlier.
        assertTrue(first.isUp && first.retryCount == 0)

        // A host marked down more than five minutes ago is tried again.
        first.hasFailed()
        assertEquals(listOf(second), connector.callableHosts(EndpointType.Recommend, CallType.Read))
        // lastUpdated is in milliseconds. Moving it back five minutes plus 1 ms pushes it past the
        // retry window, so the failed host is callable again.
        first.lastUpdated -= 5 * 60 * 1000L + 1
        assertEquals(listOf(first, second), connector.callableHosts(EndpointType.Recommend, CallType.Read))
    }
}
