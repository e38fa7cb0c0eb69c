package ai.systema.endpoint.internal

import ai.systema.connection.RequestOptions
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.EndpointTracker
import ai.systema.enums.CallType
import ai.systema.enums.EndpointType
import ai.systema.model.tracker.view.ItemClickEvent
import ai.systema.serialize.internal.jsonNoDefaults
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.URLProtocol

internal class EndpointTrackerImpl(
    private val connector: Connector,
) : EndpointTracker {

    // Sends an item click event to the tracker endpoint, trying each callable host
    // in turn and recording failures.
    override suspend fun sendItemClickEvent(
        event: ItemClickEvent,
        requestOptions: RequestOptions?,
    ): HttpResponse {

        // The event is encoded before the connector is called, so a serialization error is thrown
        // before any request is sent.
        val body = jsonNoDefaults.encodeToString(ItemClickEvent.serializer(), event)

        // Sent as a Write call on the Tracker endpoint; requestOptions is passed through as given,
        // including null.
        return connector.request(
            HttpMethod.Post,
            "v1/tracker",
            EndpointType.Tracker,
            CallType.Write,
            URLProtocol.HTTPS,
            requestOptions,
            body
        )
    }
}
