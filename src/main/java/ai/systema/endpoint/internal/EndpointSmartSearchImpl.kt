/*
 * Sends smart search requests to the connector's search hosts, trying them one after another until
 * one answers. smartSearch checks the query and hands off to sendRequest, which serializes the
 * payload once, builds one POST request and points it at each host in turn. Host state is updated
 * under connector.mutex: reset on success, and marked timed out or failed on errors. Client errors
 * (4xx) and exceptions outside the handled kinds are rethrown at once; otherwise every error is
 * collected and thrown together in UnreachableHostsException.
 */
package ai.systema.endpoint.internal

import ai.systema.connection.RequestOptions
import ai.systema.connection.internal.Connector
import ai.systema.connection.internal.hasFailed
import ai.systema.connection.internal.hasTimedOut
import ai.systema.connection.internal.reset
import ai.systema.endpoint.EndpointSmartSearch
import ai.systema.enums.CallType
import ai.systema.enums.EndpointType
import ai.systema.exception.UnreachableHostsException
import ai.systema.model.request.SmartSearchRequest
import ai.systema.model.response.SmartSearchResponse
import ai.systema.serialize.internal.jsonNoDefaults

import io.ktor.client.features.ResponseException
import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import io.ktor.http.URLProtocol
import io.ktor.network.sockets.ConnectTimeoutException
import io.ktor.network.sockets.SocketTimeoutException

import java.io.IOException

import kotlin.LazyThreadSafetyMode
import kotlin.math.floor

import kotlinx.coroutines.sync.withLock

@Suppress("TooGenericExceptionCaught", "SwallowedException", "RethrowCaughtException")
class EndpointSmartSearchImpl(
    private val connector: Connector
) : EndpointSmartSearch {

    /**
     * Sends a smart search request.
     *
     * @param payload See [SmartSearchRequest]
     * @param requestOptions per requests options to apply.
     */
    override suspend fun smartSearch(payload: SmartSearchRequest, requestOptions: RequestOptions?): SmartSearchResponse {
        // A null or empty query is rejected before any serialization or network work.
        if (payload.query.isNullOrEmpty()) {
            throw IllegalArgumentException("'query' field cannot be empty")
        }
        return sendRequest(payload, "v1/smart-search", requestOptions)
    }

    // --- Internal
    private suspend fun sendRequest(payload: SmartSearchRequest, path: String, requestOptions: RequestOptions?): SmartSearchResponse {
        val requestBody = jsonNoDefaults.encodeToString(SmartSearchRequest.serializer(), payload)
        val type = CallType.Read
        val hosts = connector.callableHosts(EndpointType.Search, type)
        // The list is only created when the first error is added; NONE skips locking because it is
        // only used inside this call.
        val requestErrors by lazy(LazyThreadSafetyMode.NONE) { mutableListOf<Throwable>() }
        val requestBuilder = connector.httpRequestBuilder(
            HttpMethod.Post,
            path,
            URLProtocol.HTTPS,
            requestOptions,
            requestBody
        )

        // With no hosts the loop does nothing, so the final exception carries just this error.
        if (hosts.isEmpty()) {
            requestErrors.add(IllegalStateException("No hosts available"))
        }

        for (host in hosts) {
            // The same builder is reused for every attempt; only the target changes, so the body,
            // headers and options stay the same.
            requestBuilder.url.host = host.url.host
            requestBuilder.url.protocol = host.url.protocol
            requestBuilder.url.port = host.url.port
            try {
                // The timeout is set for each host before the call.
                connector.setTimeout(requestBuilder, requestOptions, type, host)
                val response = connector.httpClient.request<SmartSearchResponse>(requestBuilder)
                connector.mutex.withLock { host.reset() }
                return response
            } catch (e: Exception) {
                requestErrors.add(e)
                // The timeout branch must stay before the IOException branch, since `when` takes
                // the first matching case.
                when (e) {
                    is SocketTimeoutException, is ConnectTimeoutException -> {
                        connector.mutex.withLock { host.hasTimedOut() }
                    }
                    is IOException -> {
                        connector.mutex.withLock { host.hasFailed() }
                    }
                    is ResponseException -> {
                        // 4xx responses are client errors and are not retried on another host
                        val retryable = floor(e.response.status.value / 100F) != 4F
                        // Example: 404 gives 404 / 100F = 4.04, which floors to 4, so the error is
                        // rethrown; 503 gives 5.03, which floors to 5, so the host is marked
                        // failed and the next host is tried.
                        if (retryable) {
                            connector.mutex.withLock { host.hasFailed() }
                        } else {
                            throw e
                        }
                    }
                    else -> throw e
                }
            }
        }
        // Reached only when there were no hosts or every host failed with a retryable error.
        throw UnreachableHostsException(requestErrors)
    }
}
