package ai.systema.client

import ai.systema.connection.RequestOptions
import ai.systema.model.request.SmartSuggestRequest
import ai.systema.model.response.SmartSuggestResponse

/**
 * Interface for interacting with the smart suggestions module.
 *
 * The `SmartSuggest` interface defines a method for retrieving suggestions from the backend.
 * Implementations of this interface should handle communication with the SmartSuggest service
 * and parse the returned response.
 */
interface SmartSuggest {

    /**
     * Retrieves smart suggestions from the backend based on the provided request payload.
     *
     * @param payload A [SmartSuggestRequest] object describing the suggestions wanted. Defaults to a request with an empty query.
     * @param requestOptions [RequestOptions] options to proxy http request
     * @return A [SmartSuggestResponse] object containing the smart suggestions returned from the backend.
     */
    suspend fun smartSuggest(payload: SmartSuggestRequest? = SmartSuggestRequest(query = ""), requestOptions: RequestOptions? = null): SmartSuggestResponse
}
