/*
 * Handles smart-suggest calls: the connector first adds its settings to the request payload, then
 * the suggest endpoint sends that request with the per-call options and its response is returned.
 */
package ai.systema.client.internal

import ai.systema.client.SmartSuggest
import ai.systema.connection.RequestOptions
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.EndpointSmartSuggest
import ai.systema.model.request.SmartSuggestRequest
import ai.systema.model.response.SmartSuggestResponse

class SmartSuggestImpl(
    private val connector: Connector,
    private val endpoint: EndpointSmartSuggest,
) : SmartSuggest {

    override suspend fun smartSuggest(
        payload: SmartSuggestRequest?,
        requestOptions: RequestOptions?,
    ): SmartSuggestResponse {
        // The payload may be null; it is passed to the connector unchanged, and the endpoint gets
        // whatever the connector returns.
        val request = connector.injectSystemaSettings(payload)
        return endpoint.smartSuggest(request, requestOptions)
    }
}
