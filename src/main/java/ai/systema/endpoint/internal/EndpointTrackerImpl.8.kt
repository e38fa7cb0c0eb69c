package ai.systema.endpoint.internal

import ai.systema.connection.RequestOptions
import ai.systema.connection.internal.Connector
import ai.systema.connection.internal.hasFailed
import ai.systema.connection.internal.hasTimedOut
import ai.systema.connection.internal.reset
import ai.systema.endpoint.EndpointTracker
import ai.systema.enums.CallType
import ai.systema.enums.EndpointType
import ai.systema.exception.UnreachableHostsException
import ai.systema.model.tracker.wishlist.WishlistItemAcquiredEvent
import ai.systema.serialize.internal.jsonNoDefaults

import io.ktor.client.features.ResponseException
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.URLProtocol
import io.ktor.network.sockets.ConnectTimeoutException
import io.ktor.network.sockets.SocketTimeoutException

import java.io.IOException

import kotlinx.coroutines.sync.withLock

import kotlin.LazyThreadSafetyMode

internal class EndpointTrackerImpl(
    private val connector: Connector,
) : EndpointTracker {

    // Posts a wishlist-item-acquired event, trying each callable host in turn and
    // recording failures until one host answers or none remain.
    override suspend fun sendWishlistItemAcquiredEvent(
        event: WishlistItemAcquiredEvent,
        requestOptions: RequestOptions?,
    ): HttpResponse {
        val bodyAsText = jsonNoDefaults.encodeToString(WishlistItemAcquiredEvent.serializer(), event)
        val callType = CallType.Write
        val hosts = connector.callableHosts(EndpointType.Tracker, callType)
        // The list is built only when a failure is recorded, and it is touched by this call alone.
        val causes by lazy(LazyThreadSafetyMode.NONE) { mutableListOf<Throwable>() }
        val requestBuilder = connector.httpRequestBuilder(
            HttpMethod.Post,
            "v1/tracker",
            URLProtocol.HTTPS,
            requestOptions,
            bodyAsText,
        )
        // With no hosts, this cause keeps the final exception from being empty.
        if (hosts.isEmpty()) {
            causes.add(IllegalStateException("No hosts available"))
        }
        for (host in hosts) {
            // One builder is reused for every attempt, so host, protocol and port are all
            // overwritten on each pass.
            requestBuilder.url.host = host.url.host
            requestBuilder.url.protocol = host.url.protocol
            requestBuilder.url.port = host.url.port

            try {
                connector.setTimeout(
                    requestBuilder,
                    requestOptions,
                    callType,
                    host,
                )

                val response = HttpStatement(requestBuilder, connector.httpClient).execute()
                return response.also {
                    // Host state is shared, so it changes only under the connector mutex.
                    connector.mutex.withLock {
                        host.reset()
                    }
                }
            } catch (exception: Exception) {
                causes.add(exception)

                // Timeouts are tested before the IOException branch so they are recorded with
                // hasTimedOut rather than hasFailed.
                if (exception is SocketTimeoutException || exception is ConnectTimeoutException) {
                    connector.mutex.withLock {
                        host.hasTimedOut()
                    }
                    continue
                }

                if (exception is IOException) {
                    connector.mutex.withLock {
                        host.hasFailed()
                    }
                    continue
                }

                if (exception is ResponseException) {
                    // Integer division maps a status to its class, so 503 gives 5 and marks the
                    // host failed before the next host is tried, while 404 gives 4 and is rethrown
                    // at once with the host left unmarked.
                    if (exception.response.status.value / 100 != 4) {
                        connector.mutex.withLock {
                            host.hasFailed()
                        }
                        continue
                    }
                }

                // Any other exception ends the loop without trying further hosts.
                throw exception
            }
        }

        throw UnreachableHostsException(causes)
    }

}
