/*
 * Serves smart search the same way as RecommenderImpl: the payload first passes through the
 * connector's injectSystemaSettings, then the result goes to the endpoint with the request options
 * untouched.
 */
package ai.systema.client.internal

import ai.systema.client.SmartSearch
import ai.systema.connection.RequestOptions
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.EndpointSmartSearch
import ai.systema.model.request.SmartSearchRequest
import ai.systema.model.response.SmartSearchResponse

internal class SmartSearchImpl(
    private val connector: Connector,
    private val endpoint: EndpointSmartSearch
): SmartSearch {

    override suspend fun smartSearch(
        payload: SmartSearchRequest?,
        requestOptions: RequestOptions?
    ): SmartSearchResponse {
        val request = connector.injectSystemaSettings(payload)
        return endpoint.smartSearch(request, requestOptions)
    }
}
