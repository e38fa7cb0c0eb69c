package ai.systema.endpoint.internal

import ai.systema.connection.RequestOptions
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.EndpointTracker
import ai.systema.enums.CallType
import ai.systema.enums.EndpointType
import ai.systema.model.tracker.cart.CartItemAcquisitionCompleteEvent
import ai.systema.serialize.internal.jsonNoDefaults

import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod

internal class EndpointTrackerImpl(
    private val connector: Connector,
) : EndpointTracker {

    override suspend fun sendCartItemAcquisitionCompleteEvent(
        event: CartItemAcquisitionCompleteEvent,
        requestOptions: RequestOptions?,
    ): HttpResponse {
        // The event is encoded to JSON text with the jsonNoDefaults configuration, so the
        // connector receives a ready string body.
        val body = jsonNoDefaults.encodeToString(
            CartItemAcquisitionCompleteEvent.serializer(),
            event
        )
        // Posted as a Write call to the Tracker endpoint; a null requestOptions is passed through
        // unchanged.
        return connector.request(
            HttpMethod.Post,
            EndpointType.Tracker,
            CallType.Write,
            "v1/tracker",
            requestOptions,
            body
        )
    }

}
