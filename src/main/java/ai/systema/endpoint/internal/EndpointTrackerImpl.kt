/*
 * Encodes each tracker event as JSON and posts it to the tracker endpoint's v1/tracker path as a
 * write call. Some methods hand the request to connector.request, while the others run their own
 * loop over the connector's callable hosts. That loop points one shared request builder at each
 * host in turn, sets its timeout and executes it. On success the host's state is reset. Timeouts
 * mark the host timed out, and I/O errors and non-4xx responses mark it failed before the next
 * host is tried; a 4xx or any other exception is rethrown at once. Host state changes are
 * serialized by connector.mutex, and when no host succeeds an UnreachableHostsException carrying
 * every collected error is thrown.
 */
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
import ai.systema.model.tracker.cart.CartItemAcquiredEvent
import ai.systema.model.tracker.cart.CartItemAcquisitionCompleteEvent
import ai.systema.model.tracker.cart.CartItemRelinquishedEvent
import ai.systema.model.tracker.view.ContainerShownEvent
import ai.systema.model.tracker.view.ItemClickEvent
import ai.systema.model.tracker.view.PageViewEvent
import ai.systema.model.tracker.wishlist.WishlistItemAcquiredEvent
import ai.systema.model.tracker.wishlist.WishlistItemRelinquishedEvent
import ai.systema.serialize.internal.jsonNoDefaults

import io.ktor.client.features.ResponseException
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.URLProtocol
import io.ktor.network.sockets.ConnectTimeoutException
import io.ktor.network.sockets.SocketTimeoutException

import java.io.IOException

import kotlin.LazyThreadSafetyMode
import kotlin.math.floor

import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString

/**
 * Sends each tracker event to the tracker endpoint, trying the callable write hosts in turn.
 */
class EndpointTrackerImpl(private val connector: Connector) : EndpointTracker {

    // Posts the page view to the tracker endpoint, trying each callable write host in turn.
    override suspend fun sendPageViewEvent(
        event: PageViewEvent,
        requestOptions: RequestOptions?
    ): HttpResponse {
        // The body is encoded once and reused unchanged for every host attempt below.
        val requestContent = jsonNoDefaults.encodeToString(PageViewEvent.serializer(), event)
        val callType = CallType.Write
        // The order of this list is the order in which hosts are tried; an empty list means no
        // request is sent at all.
        val hosts = connector.callableHosts(EndpointType.Tracker, callType)
        // The error list is only created when something is first added; NONE skips lazy
        // synchronization because only this call touches it.
        val requestErrors by lazy(LazyThreadSafetyMode.NONE) { mutableListOf<Throwable>() }
        // Method, path, protocol, options and body are fixed here; only host, protocol and port
        // are overwritten per attempt, so one builder serves every host.
        val requestBuilder = connector.httpRequestBuilder(
            httpMethod = HttpMethod.Post,
            path = "v1/tracker",
            protocol = URLProtocol.HTTPS,
            requestOptions = requestOptions,
            body = requestContent
        )

        // Adding a cause here means the final UnreachableHostsException is never built from an
        // empty list, even when there was nothing to try.
        if (hosts.isEmpty()) {
            requestErrors.add(IllegalStateException("No hosts available"))
        }

        // forEach is inline, so the return below exits sendPageViewEvent itself; a caught error
        // that is not rethrown just ends this lambda run and the next host follows.
        hosts.forEach { retryableHost ->
            requestBuilder.url.host = retryableHost.url.host
            requestBuilder.url.protocol = retryableHost.url.protocol
            requestBuilder.url.port = retryableHost.url.port

            try {
                // Timeout is applied per attempt after the URL points at the host, since it takes
                // the current host as an argument.
                connector.setTimeout(requestBuilder, requestOptions, callType, retryableHost)
                val statement = HttpStatement(requestBuilder, connector.httpClient)
                val response = statement.execute()
                // A successful answer resets the host's state under the shared mutex before the
                // response is handed back.
                connector.mutex.withLock {
                    retryableHost.reset()
                }
                return response
            } catch (exception: Exception) {
                requestErrors.add(exception)
                // The timeout branch must come before IOException because when picks the first
                // match, and the socket timeout is also an IOException on the JVM; swapping them
                // would record timeouts as plain failures.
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
                        // The status is reduced to its hundreds family, e.g. 404 gives floor(4.04)
                        // = 4.0 and is rethrown, while 503 gives 5.0 and marks the host failed so
                        // the loop moves on.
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
                        // Any exception not matched above, such as a serialization or cancellation
                        // error, stops the loop and reaches the caller unchanged.
                        throw exception
                    }
                }
            }
        }

        // Reached only when the host list was empty or every host failed with a retryable error;
        // each cause is in the list in attempt order.
        throw UnreachableHostsException(requestErrors)
    }

    // Sends an item click event to the tracker endpoint, trying each callable host
    // in turn and recording failures.
    override suspend fun sendItemClickEvent(
        event: ItemClickEvent,
        requestOptions: RequestOptions?,
    ): HttpResponse {

        val body = jsonNoDefaults.encodeToString(ItemClickEvent.serializer(), event)

        // Same method, endpoint, call type and path as the hand-written loops; host selection and
        // error handling are left entirely to connector.request.
        return connector.request(
            HttpMethod.Post,
            EndpointType.Tracker,
            CallType.Write,
            "v1/tracker",
            requestOptions,
            body
        )
    }

    override suspend fun sendContainerShownEvent(
        event: ContainerShownEvent,
        requestOptions: RequestOptions?,
    ): HttpResponse {
        val requestBody = jsonNoDefaults.encodeToString(ContainerShownEvent.serializer(), event)
        val method = HttpMethod.Post
        val path = "v1/tracker"
        val callType = CallType.Write
        // Same host lookup and empty-list handling as sendPageViewEvent, written with named
        // arguments.
        val hosts = connector.callableHosts(endpointType = EndpointType.Tracker, callType = callType)
        val errors by lazy(
            mode = LazyThreadSafetyMode.NONE,
            initializer = { mutableListOf<Throwable>() },
        )
        val builder = connector.httpRequestBuilder(
            httpMethod = method,
            path = path,
            protocol = URLProtocol.HTTPS,
            requestOptions = requestOptions,
            body = requestBody,
        )

        if (hosts.isEmpty()) {
            errors.add(IllegalStateException("No hosts available"))
        }

        // Try each host in turn until one answers
        for (host in hosts) {
            // Inside the url block the receiver is the URL builder, so this.host is its field
            // while host on the right is the loop variable; dropping this would assign the loop
            // variable to itself.
            builder.url {
                this.host = host.url.host
                protocol = host.url.protocol
                port = host.url.port
            }

            try {
                connector.setTimeout(
                    httpRequestBuilder = builder,
                    requestOptions = requestOptions,
                    callType = callType,
                    host = host,
                )
                // also runs the reset only after execute returns without throwing, then the same
                // response is returned.
                return HttpStatement(
                    builder = builder,
                    client = connector.httpClient,
                ).execute().also {
                    connector.mutex.withLock {
                        host.reset()
                    }
                }
            } catch (e: Exception) {
                errors.add(e)

                // continue in each retry branch skips to the next host; the branches that throw
                // end the whole call.
                when (e) {
                    is SocketTimeoutException,
                    is ConnectTimeoutException,
                        -> {
                        connector.mutex.withLock {
                            host.hasTimedOut()
                        }
                        continue
                    }

                    is IOException  -> {
                        connector.mutex.withLock {
                            host.hasFailed()
                        }
                        continue
                    }

                    is ResponseException -> {
                        // 4xx responses are not retried, other statuses move on to the next host
                        val status = e.response.status.value
                        // For 500, floor(5.0) != 4 so the host is marked failed and skipped; for
                        // 401, floor(4.01) == 4 so the exception is rethrown.
                        val isRetryable = floor(status.toFloat() / 100f) != 4f

                        if (isRetryable) {
                            connector.mutex.withLock {
                                host.hasFailed()
                            }

                            continue
                        } else {
                            throw e
                        }
                    }

                    else -> throw e
                }
            }
        }

        throw UnreachableHostsException(errors)
    }

    /**
     * Sends the cart item acquired event to the tracker endpoint, trying the
     * callable hosts in turn; timeouts, I/O errors and non-4xx responses move
     * on to the next host, any other error is rethrown.
     */
    override suspend fun sendCartItemAcquiredEvent(event: CartItemAcquiredEvent, requestOptions: RequestOptions?): HttpResponse {
        // The serializer is taken from the reified event type rather than passed explicitly,
        // giving the same CartItemAcquiredEvent encoding.
        val body = jsonNoDefaults.encodeToString(event)
        val hosts = connector.callableHosts(EndpointType.Tracker, CallType.Write)
        val errors by lazy(LazyThreadSafetyMode.NONE) { mutableListOf<Throwable>() }
        val httpRequestBuilder = connector.httpRequestBuilder(HttpMethod.Post, "v1/tracker", URLProtocol.HTTPS, requestOptions, body)

        if(hosts.isEmpty())
            // += on the lazy delegate creates the list on first use, exactly like add in the other
            // methods.
            errors += IllegalStateException("No hosts available")

        for (currentHost in hosts) {
            // The loop variable is named currentHost because inside with the bare name host is the
            // URL builder's field being set.
            with(httpRequestBuilder.url) {
                host = currentHost.url.host
                protocol = currentHost.url.protocol
                port = currentHost.url.port
            }

            try {
                connector.setTimeout(httpRequestBuilder, requestOptions, CallType.Write, currentHost)
                // The request is executed straight on the shared client instead of through an
                // HttpStatement, with the same builder and timeout already applied.
                val response = connector.httpClient.request<HttpResponse>(httpRequestBuilder)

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
                        // Integer family check, e.g. 429 gives floor(4.29) = 4 and is rethrown,
                        // while 504 gives 5 and only marks the host failed.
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

        throw UnreachableHostsException(errors)
    }

    override suspend fun sendCartItemRelinquishedEvent(
        event: CartItemRelinquishedEvent,
        requestOptions: RequestOptions?,
    ): HttpResponse {
        val body = jsonNoDefaults.encodeToString(CartItemRelinquishedEvent.serializer(), event)
        // Delegates to connector.request with the same endpoint, call type and path used for every
        // tracker event.
        return connector.request(HttpMethod.Post, EndpointType.Tracker, CallType.Write, "v1/tracker", requestOptions, body)
    }

    override suspend fun sendCartItemAcquisitionCompleteEvent(
        event: CartItemAcquisitionCompleteEvent,
        requestOptions: RequestOptions?,
    ): HttpResponse {
        val body = jsonNoDefaults.encodeToString(
            CartItemAcquisitionCompleteEvent.serializer(),
            event
        )
        // Delegates to connector.request like the click and relinquish events; nothing here
        // touches host state directly.
        return connector.request(
            HttpMethod.Post,
            EndpointType.Tracker,
            CallType.Write,
            "v1/tracker",
            requestOptions,
            body
        )
    }

    // Posts a wishlist-item-acquired event, trying each callable host in turn and
    // recording failures until one host answers or none remain.
    override suspend fun sendWishlistItemAcquiredEvent(
        event: WishlistItemAcquiredEvent,
        requestOptions: RequestOptions?,
    ): HttpResponse {
        val bodyAsText = jsonNoDefaults.encodeToString(WishlistItemAcquiredEvent.serializer(), event)
        val callType = CallType.Write
        val hosts = connector.callableHosts(EndpointType.Tracker, callType)
        // Named causes here, but it plays the same role as the error lists in the other methods.
        val causes by lazy(LazyThreadSafetyMode.NONE) { mutableListOf<Throwable>() }
        val requestBuilder = connector.httpRequestBuilder(
            HttpMethod.Post,
            "v1/tracker",
            URLProtocol.HTTPS,
            requestOptions,
            bodyAsText,
        )
        if (hosts.isEmpty()) {
            causes.add(IllegalStateException("No hosts available"))
        }
        for (host in hosts) {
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
                    connector.mutex.withLock {
                        host.reset()
                    }
                }
            } catch (exception: Exception) {
                causes.add(exception)

                // The checks run in this order so a timeout, which is also an IOException, is
                // recorded as a timeout and never reaches the IOException check.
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
                    // Integer division gives the family, e.g. 502 / 100 = 5 marks the host failed
                    // and continues, while 404 / 100 = 4 skips this block.
                    if (exception.response.status.value / 100 != 4) {
                        connector.mutex.withLock {
                            host.hasFailed()
                        }
                        continue
                    }
                }

                // Reached for a 4xx ResponseException and for any exception type not handled
                // above; both end the call without trying further hosts.
                throw exception
            }
        }

        // Only reached after every host was tried and each failed retryably, or when no host was
        // callable.
        throw UnreachableHostsException(causes)
    }

    override suspend fun sendWishlistItemRelinquishedEvent(
        event: WishlistItemRelinquishedEvent,
        requestOptions: RequestOptions?
    ): HttpResponse {
        val body: String = jsonNoDefaults.encodeToString(WishlistItemRelinquishedEvent.serializer(), event)

        val callType = CallType.Write
        val hosts = connector.callableHosts(EndpointType.Tracker, callType)
        val errors by lazy(LazyThreadSafetyMode.NONE) { mutableListOf<Throwable>() }

        val requestBuilder = connector.httpRequestBuilder(
            HttpMethod.Post,
            "v1/tracker",
            URLProtocol.HTTPS,
            requestOptions,
            body
        )

        // With no hosts the loop body never runs and the single IllegalStateException becomes the
        // only cause.
        if (hosts.isEmpty()) errors.add(IllegalStateException("No hosts available"))
        for (host in hosts) {
            // apply edits the shared builder in place, so the previous host's address is replaced
            // before each attempt.
            requestBuilder.apply {
                url.host = host.url.host
                url.protocol = host.url.protocol
                url.port = host.url.port
            }

            try {
                connector.setTimeout(requestBuilder, requestOptions, callType, host)

                val response = HttpStatement(
                    requestBuilder,
                    connector.httpClient
                ).execute()

                // Reset happens only on a successful execute; a thrown error skips straight to the
                // catch block.
                connector.mutex.withLock { host.reset() }

                return response
            } catch (e: Exception) {
                errors.add(e)

                when (e) {
                    is ConnectTimeoutException,
                    is SocketTimeoutException -> {
                        // Both timeout kinds are matched before IOException for the same
                        // first-match reason as in the other loops.
                        connector.mutex.withLock { host.hasTimedOut() }
                    }
                    is IOException -> {
                        connector.mutex.withLock { host.hasFailed() }
                    }
                    is ResponseException -> {
                        // The division keeps the fraction, e.g. 503 gives 5.03 and floor gives
                        // 5.0, so the host is marked failed and the loop continues; 400 gives 4.0
                        // and rethrows.
                        val status: Float = e.response.status.value / 100f
                        if (floor(status) != 4f) {
                            connector.mutex.withLock { host.hasFailed() }
                        } else {
                            throw e
                        }
                    }
                    else -> throw e
                }
            }
        }

        // Every cause collected above travels with this exception so a caller can see why each
        // host was skipped.
        throw UnreachableHostsException(errors)
    }

    // Rethrows this throwable unchecked, without wrapping it.
    private inline fun <reified T : Throwable> Throwable.rethrow(): Nothing = throw this
}
