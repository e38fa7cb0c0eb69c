package ai.systema.client

import ai.systema.connection.RequestOptions
import ai.systema.model.request.SmartSearchRequest
import ai.systema.model.response.SmartSearchResponse

interface SmartSearch {
    /**
     * Searches products; the payload's query must not be empty.
     */
    suspend fun smartSearch(payload: SmartSearchRequest? = null, requestOptions: RequestOptions? = null): SmartSearchResponse
}
