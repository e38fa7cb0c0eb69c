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
import ai.systema.model.tracker.view.PageViewEvent
import ai.systema.serialize.internal.jsonNoDefaults
import io.ktor.client.features.ResponseException
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.URLProtocol
import io.ktor.network.sockets.ConnectTimeoutException
import io.ktor.network.sockets.SocketTimeoutException
import kotlinx.coroutines.sync.withLock
import java.io.IOException
import kotlin.LazyThreadSafetyMode
import kotlin.math.floor

internal class EndpointTrackerImpl(
    private val connector: Connector
) : EndpointTracker {

    // Posts the page view to the tracker endpoint, trying each callable write host in turn.
    override suspend fun sendPageViewEvent(
        event: PageViewEvent,
        requestOptions: RequestOptions?
    ): HttpResponse {
        val requestContent = jsonNoDefaults.encodeToString(PageViewEvent.serializer(), event)
        val callType = CallType.Write
        val hosts = connector.callableHosts(EndpointType.Tracker, callType)
        val requestErrors by lazy(LazyThreadSafetyMode.NONE) { mutableListOf<Throwable>() }
        val requestBuilder = connector.httpRequestBuilder(
            method = HttpMethod.Post,
            path = "v1/tracker",
            protocol = URLProtocol.HTTPS,
            requestOptions = requestOptions,
            content = requestContent
        )

        if (hosts.isEmpty()) {
            requestErrors.add(IllegalStateException("No hosts available"))
        }

        // One builder is reused, so host, protocol and port are overwritten on every attempt.
        hosts.forEach { retryableHost ->
            requestBuilder.url.host = retryableHost.url.host
            requestBuilder.url.protocol = retryableHost.url.protocol
            requestBuilder.url.port = retryableHost.url.port

            try {
                connector.setTimeout(requestBuilder, requestOptions, callType, retryableHost)
                val statement = HttpStatement(requestBuilder, connector.httpClient)
                val response = statement.execute()
                // Host state is shared across calls, so it changes only under the connector mutex.
                connector.mutex.withLock {
                    retryableHost.reset()
                }
                // Returns from sendPageViewEvent itself, ending the loop on the first response.
                return response
            } catch (exception: Exception) {
                requestErrors.add(exception)
                // Timeouts must be matched before IOException, which they would otherwise fall
                // into and be flagged as plain failures.
                when (exception) {
                    is SocketTimeoutException, is ConnectTimeoutException -> {
                        connector.mutex.withLock {
                            retryableHost.hasTimedOut()
                        }
                    }
                    is IOException -> {
                        connector.mutex.withLock {
                            retryableHost.hasFailed()
                        }
                    }
                    is ResponseException -> {
                        // Integer status divided by 100 and floored gives the family: 404 becomes
                        // 4.04, then 4.0, and is rethrown; 503 becomes 5.03, then 5.0, and the
                        // next host is tried.
                        val statusCodeFamily = floor(exception.response.status.value.div(100f))
                        when (statusCodeFamily) {
                            // 4xx error codes are not retried on another host.
                            4.0f -> throw exception
                            // Otherwise the call failed, so flag the error.
                            else -> connector.mutex.withLock {
                                retryableHost.hasFailed()
                            }
                        }
                    }
                    else -> {
                        // Other exception types stop the loop without trying the remaining hosts.
                        throw exception
                    }
                }
            }
        }

        // Reached only when every host failed, or none existed; all collected errors travel with
        // it.
        throw UnreachableHostsException(requestErrors)
    }
}
