package ai.systema.endpoint.internal

import ai.systema.connection.RequestOptions
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.EndpointTracker
import ai.systema.enums.CallType
import ai.systema.enums.EndpointType
import ai.systema.model.tracker.cart.CartItemRelinquishedEvent
import ai.systema.serialize.internal.jsonNoDefaults

import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.URLProtocol

/** @suppress  */
@OptIn(ExperimentalStdlibApi::class)
internal class EndpointTrackerImpl(private val connector: Connector) : EndpointTracker {

    override suspend fun sendCartItemRelinquishedEvent(
        event: CartItemRelinquishedEvent,
        requestOptions: RequestOptions?,
    ): HttpResponse {
        // Encoded with the event's own serializer, so the connector receives a finished JSON
        // string.
        val body = jsonNoDefaults.encodeToString(CartItemRelinquishedEvent.serializer(), event)
        // Posted over HTTPS to the relative path "v1/tracker" as a Tracker write; a null
        // requestOptions is passed on to the connector unchanged.
        return connector.request(HttpMethod.Post, "v1/tracker", URLProtocol.HTTPS, body, requestOptions, EndpointType.Tracker, CallType.Write)
    }
}
