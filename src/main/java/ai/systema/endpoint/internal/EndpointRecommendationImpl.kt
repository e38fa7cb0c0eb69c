/*
 * Validates recommendation requests and sends each one as a JSON POST to a recommendation path,
 * trying the connector's callable hosts one after another. Each public method checks whether `id`
 * and `category` must be present or absent for its path, then passes the payload to `sendRequest`.
 * `sendRequest` builds one request and points it at each host in turn. It updates that host's
 * state under the connector's shared mutex: reset on success, and marked timed out or failed on
 * retryable errors. A 4xx response or any unexpected exception ends the loop at once; if every
 * host fails, the collected errors are thrown together.
 */
package ai.systema.endpoint.internal

import ai.systema.connection.RequestOptions
import ai.systema.connection.internal.Connector
import ai.systema.connection.internal.hasFailed
import ai.systema.connection.internal.hasTimedOut
import ai.systema.connection.internal.reset
import ai.systema.endpoint.EndpointRecommendation
import ai.systema.enums.CallType
import ai.systema.enums.EndpointType
import ai.systema.exception.UnreachableHostsException
import ai.systema.model.request.RecommendationRequest
import ai.systema.model.response.RecommendationResponse
import ai.systema.serialize.internal.jsonNoDefaults

import io.ktor.client.features.ResponseException
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.URLProtocol
import io.ktor.network.sockets.ConnectTimeoutException
import io.ktor.network.sockets.SocketTimeoutException

import java.io.IOException

import kotlin.math.floor

import kotlinx.coroutines.sync.withLock

internal class EndpointRecommendationImpl(private val connector: Connector) : EndpointRecommendation {

    override suspend fun getRelated(payload: RecommendationRequest, requestOptions: RequestOptions?): RecommendationResponse {
        // A null `id` skips the block and reaches the elvis throw, while a blank `id` fails
        // `require`, so both cases give the same message.
        return payload.id?.let {
            require(it.isNotBlank()) { "'id' field cannot be blank" }
            sendRequest(payload, "v1/product/related", requestOptions)
        } ?: throw IllegalArgumentException("'id' field cannot be blank")
    }

    override suspend fun getComplementary(payload: RecommendationRequest, requestOptions: RequestOptions?): RecommendationResponse {
        return payload.id?.let {
            require(it.isNotBlank()) { "'id' field cannot be blank" }
            sendRequest(payload, "v1/product/complementary", requestOptions)
        } ?: throw IllegalArgumentException("'id' field cannot be blank")
    }

    override suspend fun getSimilar(payload: RecommendationRequest, requestOptions: RequestOptions?): RecommendationResponse {
        return payload.id?.let {
            require(it.isNotBlank()) { "'id' field cannot be blank" }
            sendRequest(payload, "v1/product/similar", requestOptions)
        } ?: throw IllegalArgumentException("'id' field cannot be blank")
    }

    override suspend fun getCategoryTrending(payload: RecommendationRequest, requestOptions: RequestOptions?): RecommendationResponse {
        // Category paths need a non-empty category and also reject any `id`, so a product-scoped
        // payload cannot be sent here by mistake.
        return payload.category?.let {
            require(it.isNotEmpty()) { "'category' field cannot be empty" }
            require(payload.id == null) { "'id' field should be null" }
            sendRequest(payload, "v1/category/trending", requestOptions)
        } ?: throw IllegalArgumentException("'category' field cannot be empty")
    }

    override suspend fun getCategoryPopular(payload: RecommendationRequest, requestOptions: RequestOptions?): RecommendationResponse {
        return payload.category?.let {
            require(it.isNotEmpty()) { "'category' field cannot be empty" }
            require(payload.id == null) { "'id' field should be null" }
            sendRequest(payload, "v1/category/popular", requestOptions)
        } ?: throw IllegalArgumentException("'category' field cannot be empty")
    }

    override suspend fun getTrending(payload: RecommendationRequest, requestOptions: RequestOptions?): RecommendationResponse {
        // Site-wide paths reject a payload that carries either an `id` or a `category`.
        require(payload.id == null && payload.category == null) { "'category' or 'id' field should be null" }
        return sendRequest(payload, "v1/main/trending", requestOptions)
    }

    override suspend fun getPopular(payload: RecommendationRequest, requestOptions: RequestOptions?): RecommendationResponse {
        require(payload.id == null && payload.category == null) { "'category' or 'id' field should be null" }
        return sendRequest(payload, "v1/main/popular", requestOptions)
    }

    private suspend fun sendRequest(
        payload: RecommendationRequest,
        path: String,
        requestOptions: RequestOptions?
    ): RecommendationResponse {
        // The body is serialized once, and the same string is sent to every host attempted.
        val body = jsonNoDefaults.encodeToString(RecommendationRequest.serializer(), payload)
        val callType = CallType.Read
        val hosts = connector.callableHosts(EndpointType.Recommend, callType)

        // The list is only created on first use and keeps every failure in order, so
        // `UnreachableHostsException` can report each one.
        val errors by lazy(LazyThreadSafetyMode.NONE) { mutableListOf<Throwable>() }
        val request = connector.httpRequestBuilder(HttpMethod.Post, path, URLProtocol.HTTPS, requestOptions, body = body)

        // With no hosts the loop never runs, so the thrown exception holds only this error.
        if (hosts.isEmpty()) {
            errors.add(IllegalStateException("No hosts available"))
        }

        for (host in hosts) {
            // The single request builder is rewritten for each host, and its path, body and
            // options carry over unchanged.
            request.url.host = host.url.host
            request.url.protocol = host.url.protocol
            request.url.port = host.url.port

            try {
                // The timeout is set on every attempt because it is computed per host and call
                // type.
                connector.setTimeout(request, requestOptions, callType, host)
                val res = HttpStatement(request, connector.httpClient).receive<RecommendationResponse>()
                // Host state is shared through the connector, so every change to it happens under
                // the connector's mutex.
                connector.mutex.withLock { host.reset() }
                return res
            } catch (e: Exception) {
                errors.add(e)
                when (e) {
                    is SocketTimeoutException, is ConnectTimeoutException -> {
                        connector.mutex.withLock { host.hasTimedOut() }
                    }
                    is IOException -> {
                        connector.mutex.withLock { host.hasFailed() }
                    }
                    is ResponseException -> {
                        // 4xx responses are client errors and are not retried on another host
                        val shouldTryNextHost = floor(e.response.status.value.div(100F)) != 4F

                        if (shouldTryNextHost) {
                            connector.mutex.withLock { host.hasFailed() }
                        } else {
                            throw e
                        }
                    }
                    else -> {
                        // Any other exception propagates at once and leaves this host's state
                        // unchanged.
                        throw e
                    }
                }
            }
        }

        // This is reached only when there were no hosts or every host failed with a retryable
        // error.
        throw UnreachableHostsException(errors)
    }
}
