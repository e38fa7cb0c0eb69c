/*
 * Sends a smart-suggest request to the search hosts that the connector reports as callable for
 * reads, trying them one at a time until one answers. smartSuggest rejects a blank query, then
 * sendRequest serializes the payload once, builds one request and points its URL at each host in
 * turn. Host status is updated under the connector's mutex: a successful response resets the host,
 * while timeouts, IO failures and non-4xx response errors mark it and the loop moves on. A 4xx
 * response or any other exception propagates at once; if every host fails, or there are none, the
 * collected errors are thrown together.
 */
package ai.systema.endpoint.internal

import ai.systema.connection.RequestOptions
import ai.systema.connection.internal.Connector
import ai.systema.connection.internal.hasFailed
import ai.systema.connection.internal.hasTimedOut
import ai.systema.connection.internal.reset
import ai.systema.endpoint.EndpointSmartSuggest
import ai.systema.enums.CallType
import ai.systema.enums.EndpointType
import ai.systema.exception.UnreachableHostsException
import ai.systema.model.request.SmartSuggestRequest
import ai.systema.model.response.SmartSuggestResponse
import ai.systema.serialize.internal.jsonNoDefaults
import io.ktor.client.features.ResponseException
import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import io.ktor.http.URLProtocol
import io.ktor.network.sockets.ConnectTimeoutException
import io.ktor.network.sockets.SocketTimeoutException
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import java.io.IOException
import kotlin.LazyThreadSafetyMode

internal class EndpointSmartSuggestImpl(
    private val connector: Connector
) : EndpointSmartSuggest {

    override suspend fun smartSuggest(
        payload: SmartSuggestRequest,
        requestOptions: RequestOptions?
    ): SmartSuggestResponse {
        // ifBlank runs its block only for an empty or whitespace-only query, so "  " is rejected
        // before any serialization or network work.
        payload.query.ifBlank {
            throw IllegalArgumentException("'query' field cannot be blank")
        }

        return sendRequest(
            payload = payload,
            path = "v1/suggest",
            requestOptions = requestOptions
        )
    }

    private suspend fun sendRequest(
        payload: SmartSuggestRequest,
        path: String,
        requestOptions: RequestOptions?,
    ): SmartSuggestResponse {
        val body = jsonNoDefaults.encodeToString(payload)
        val method = HttpMethod.Post
        val callType = CallType.Read

        val hosts = connector.callableHosts(
            endpointType = EndpointType.Search,
            callType = callType
        )

        val errors by lazy(LazyThreadSafetyMode.NONE) { mutableListOf<Throwable>() }
        val request = connector.httpRequestBuilder(
            method,
            path,
            URLProtocol.HTTPS,
            requestOptions,
            body
        )

        // With no hosts the loop body never runs, so this entry keeps the final
        // UnreachableHostsException from carrying an empty error list.
        if (hosts.isEmpty()) {
            errors.add(IllegalStateException("No hosts available"))
        }

        for (host in hosts) {
            // The same builder is reused for every attempt, so host, protocol and port are
            // overwritten here each time rather than accumulating.
            request.url {
                this.host = host.url.host
                this.protocol = host.url.protocol
                port = host.url.port
            }
            try {
                // The host is passed in, so the timeout is applied on every attempt rather than
                // once for the shared builder.
                connector.setTimeout(
                    httpRequestBuilder = request,
                    requestOptions = requestOptions,
                    callType = callType,
                    host = host
                )
                val response = connector.httpClient.request<SmartSuggestResponse>(request)
                // The mutex belongs to the connector, so concurrent calls through the same
                // connector take turns updating a host's status.
                connector.mutex.withLock { host.reset() }
                return response
            } catch (exception: Exception) {
                errors.add(
                    when (exception) {
                        is SocketTimeoutException,
                        is ConnectTimeoutException -> {
                            connector.mutex.withLock { host.hasTimedOut() }
                            exception
                        }
                        is IOException -> {
                            connector.mutex.withLock { host.hasFailed() }
                            exception
                        }
                        is ResponseException -> {
                            // 4xx responses are client errors and are not retried on other hosts
                            if (!exception.response.status.value.floorDiv(100)
                                    .equals(4)
                            ) {
                                // Reached only for non-4xx statuses: for example 503 floorDiv 100
                                // is 5, so the host is marked failed and the next host is tried,
                                // while 404 gives 4 and is rethrown.
                                connector.mutex.withLock { host.hasFailed() }
                                exception
                            } else throw exception
                        }
                        else -> throw exception
                    }
                )
            }
        }

        // Reached only after every host failed with a recorded error, or when the host list was
        // empty.
        throw UnreachableHostsException(
            errors = errors
        )
    }
}
