/*
 * Search endpoint taking a non-null payload; the function of the same name returns an
 * EndpointSmartSearchImpl bound to the given connector.
 */
package ai.systema.endpoint

import ai.systema.connection.RequestOptions
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.internal.EndpointSmartSearchImpl
import ai.systema.model.request.SmartSearchRequest
import ai.systema.model.response.SmartSearchResponse

interface EndpointSmartSearch {
    suspend fun smartSearch(payload: SmartSearchRequest, requestOptions: RequestOptions? = null): SmartSearchResponse
}

fun EndpointSmartSearch(connector: Connector): EndpointSmartSearch = EndpointSmartSearchImpl(connector)
