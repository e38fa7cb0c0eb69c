package ai.systema.endpoint.internal

import ai.systema.connection.RequestOptions
import ai.systema.connection.internal.Connector
import ai.systema.connection.internal.reset
import ai.systema.connection.internal.hasFailed
import ai.systema.connection.internal.hasTimedOut
import ai.systema.endpoint.EndpointTracker
import ai.systema.enums.CallType
import ai.systema.enums.EndpointType
import ai.systema.exception.UnreachableHostsException
import ai.systema.model.tracker.cart.CartItemAcquiredEvent
import ai.systema.serialize.internal.jsonNoDefaults

import io.ktor.client.features.ResponseException
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.URLProtocol
import io.ktor.network.sockets.ConnectTimeoutException
import io.ktor.network.sockets.SocketTimeoutException

import java.io.IOException

import kotlin.LazyThreadSafetyMode
import kotlin.math.floor

import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString

internal class EndpointTrackerImpl(private val connector: Connector) : EndpointTracker {

    /**
     * Sends the cart item acquired event to the tracker endpoint, trying the
     * callable hosts in turn; timeouts, I/O errors and non-4xx responses move
     * on to the next host, any other error is rethrown.
     */
    override suspend fun sendCartItemAcquiredEvent(event: CartItemAcquiredEvent, requestOptions: RequestOptions?): HttpResponse {
        val body = jsonNoDefaults.encodeToString(event)
        val hosts = connector.callableHosts(EndpointType.Tracker, CallType.Write)
        val errors by lazy(LazyThreadSafetyMode.NONE) { mutableListOf<Throwable>() }
        // One builder is reused for every attempt. Each pass overwrites only host, protocol and
        // port, so the path and body stay the same.
        val httpRequestBuilder = connector.httpRequestBuilder(HttpMethod.Post, "v1/tracker", URLProtocol.HTTPS, requestOptions, body)

        // With no hosts the loop is skipped, and the UnreachableHostsException carries this error
        // alone.
        if(hosts.isEmpty())
            errors += IllegalStateException("No hosts available")

        for (currentHost in hosts) {
            with(httpRequestBuilder.url) {
                host = currentHost.url.host
                protocol = currentHost.url.protocol
                port = currentHost.url.port
            }

            try {
                connector.setTimeout(httpRequestBuilder, requestOptions, CallType.Write, currentHost)
                val response = connector.httpClient.request<HttpResponse>(httpRequestBuilder)

                // Host state is shared through the connector, so every change to it is made under
                // its mutex.
                connector.mutex.withLock {
                    currentHost.reset()
                }

                return response
            } catch (error: Exception) {
                errors += error

                when (error) {
                    is SocketTimeoutException, is ConnectTimeoutException -> {
                        connector.mutex.withLock {
                            currentHost.hasTimedOut()
                        }
                    }
                    is IOException -> {
                        connector.mutex.withLock {
                            currentHost.hasFailed()
                        }
                    }
                    is ResponseException -> {
                        val exceptionCode = error.response.status.value
                        // Integer division by 100 gives the status class: 404 becomes 4.04 and
                        // floors to 4, so it is rethrown at once without marking the host. 503
                        // gives 5, marks the host failed and moves on to the next one.
                        val exceptionCodeStatus = floor(exceptionCode / 100f).toInt()
                        if (exceptionCodeStatus == 4) {
                            throw error
                        } else {
                            connector.mutex.withLock {
                                currentHost.hasFailed()
                            }
                        }
                    }
                    else -> throw error
                }
            }
        }

        // Reached only when every host failed with a retryable error. The errors are listed in the
        // order the attempts were made.
        throw UnreachableHostsException(errors)
    }

}
