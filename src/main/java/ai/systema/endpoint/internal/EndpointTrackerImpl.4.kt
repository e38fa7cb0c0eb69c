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
import ai.systema.model.tracker.view.ContainerShownEvent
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

import kotlin.math.floor

/**
 * Sends tracker events to the tracker endpoint.
 */
internal class EndpointTrackerImpl(
  private val connector: Connector
) : EndpointTracker {

  override suspend fun sendContainerShownEvent(
    event: ContainerShownEvent,
    requestOptions: RequestOptions?,
  ): HttpResponse {
    val requestBody = jsonNoDefaults.encodeToString(ContainerShownEvent.serializer(), event)
    val method = HttpMethod.Post
    val path = "v1/tracker"
    val callType = CallType.Write
    val hosts = connector.callableHosts(type = EndpointType.Tracker, callType = callType)
    val errors by lazy(
      mode = LazyThreadSafetyMode.NONE,
      initializer = { mutableListOf<Throwable>() },
    )
    // One builder serves every attempt; only the URL's host, protocol and port are overwritten per
    // host.
    val builder = connector.httpRequestBuilder(
      method = method,
      path = path,
      defaultProtocol = URLProtocol.HTTPS,
      requestOptions = requestOptions,
      requestBody = requestBody,
    )

    // With no hosts the loop is skipped, and this entry keeps the final exception from carrying an
    // empty cause list.
    if (hosts.isEmpty()) {
      errors.add(IllegalStateException("No hosts available"))
    }

    // Try each host in turn until one answers
    for (host in hosts) {
      builder.url {
        this.host = host.url.host
        protocol = host.url.protocol
        port = host.url.port
      }

      try {
        connector.setTimeout(
          builder = builder,
          requestOptions = requestOptions,
          callType = callType,
          host = host,
        )
        return HttpStatement(
          builder = builder,
          client = connector.httpClient,
        ).execute().also {
          // Host state is shared across calls, so it is only changed under the connector mutex.
          connector.mutex.withLock {
            host.reset()
          }
        }
      } catch (e: Exception) {
        errors.add(e)

        // Both timeout types are IOExceptions, so this branch must stay before the IOException
        // one, or timeouts would be recorded as plain failures.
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
            // Integer status divided by 100 gives its class: 404 gives 4.04, floored to 4, so it
            // is rethrown; 503 gives 5, so the next host is tried.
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

    // Reached only when no host was available or every attempt failed with a retryable error.
    throw UnreachableHostsException(errors)
  }

}
