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
import ai.systema.model.tracker.wishlist.WishlistItemRelinquishedEvent
import ai.systema.serialize.internal.jsonNoDefaults
import io.ktor.client.features.ResponseException
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.URLProtocol
import io.ktor.network.sockets.ConnectTimeoutException
import io.ktor.network.sockets.SocketTimeoutException
import java.io.IOException
import kotlin.math.floor
import kotlinx.coroutines.sync.withLock

// Part of EndpointTrackerImpl: sends the wishlist item relinquished event to the
// first reachable tracker host, retrying other hosts on failure.
internal class EndpointTrackerImpl(
  private val connector: Connector
) : EndpointTracker {

  override suspend fun sendWishlistItemRelinquishedEvent(
    event: WishlistItemRelinquishedEvent,
    requestOptions: RequestOptions?
  ): HttpResponse {
    // REQUEST BODY
    val body: String = jsonNoDefaults.encodeToString(WishlistItemRelinquishedEvent.serializer(), event)
    // end REQUEST BODY

    // HOSTS
    val callType = CallType.Write
    val hosts = connector.callableHosts(EndpointType.Tracker, callType)
    // Created only when the first error is recorded. No locking is used because only this call
    // touches the list.
    val errors by lazy(LazyThreadSafetyMode.NONE) { mutableListOf<Throwable>() }
    // end HOSTS

    // REQUEST
    val requestBuilder = connector.httpRequestBuilder(
      HttpMethod.Post,
      "v1/tracker",
      URLProtocol.HTTPS,
      requestOptions,
      body
    )
    // end REQUEST

    // HOST ROTATION
    if (hosts.isEmpty()) errors.add(IllegalStateException("No hosts available"))
    for (host in hosts) {
      // The same builder is reused for every host; only host, protocol and port change, so path,
      // options and body stay the same.
      requestBuilder.apply {
        url.host = host.url.host
        url.protocol = host.url.protocol
        url.port = host.url.port
      }

      try {
        // TIMEOUT
        connector.setTimeout(requestBuilder, requestOptions, callType, host)
        // end TIMEOUT

        // REQUEST EXECUTION
        val response = HttpStatement(
          requestBuilder,
          connector.httpClient
        ).execute()
        // end REQUEST EXECUTION


        // RESET HOST ON SUCCESS
        connector.mutex.withLock { host.reset() }

        return response
      } catch (e: Exception) {
        // Every failed attempt is kept, so UnreachableHostsException reports all of them.
        errors.add(e)

        // ERROR HANDLING
        when (e) {
          is ConnectTimeoutException,
          is SocketTimeoutException -> {
            // Host state changes are made under the connector's mutex. Timeouts are matched before
            // IOException so they are recorded as timeouts.
            connector.mutex.withLock { host.hasTimedOut() }
          }
          is IOException -> {
            connector.mutex.withLock { host.hasFailed() }
          }
          is ResponseException -> {
            // For example, 404 gives 4.04, which floors to 4, so the exception is thrown at once.
            // 503 gives 5.03, so the host is marked failed and the next one is tried.
            val status: Float = e.response.status.value / 100f
            if (floor(status) != 4f) {
              connector.mutex.withLock { host.hasFailed() }
            } else {
              throw e
            }
          }
          else -> throw e
        }
        // end ERROR HANDLING
      }
    }
    // end HOST ROTATION

    throw UnreachableHostsException(errors)
  }
}
