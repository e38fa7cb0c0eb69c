/*
 * Suggest endpoint taking a non-null SmartSuggestRequest; the function of the same name builds an
 * EndpointSmartSuggestImpl over the given connector, so callers never name the internal class.
 */
package ai.systema.endpoint

import ai.systema.connection.RequestOptions
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.internal.EndpointSmartSuggestImpl
import ai.systema.model.request.SmartSuggestRequest
import ai.systema.model.response.SmartSuggestResponse

interface EndpointSmartSuggest {
    suspend fun smartSuggest(payload: SmartSuggestRequest, requestOptions: RequestOptions? = null): SmartSuggestResponse
}

fun EndpointSmartSuggest(connector: Connector): EndpointSmartSuggest = EndpointSmartSuggestImpl(connector)
