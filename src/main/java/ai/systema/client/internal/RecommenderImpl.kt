/*
 * Serves each of the seven recommendation kinds of the Recommender interface through one shared
 * two-step path. The caller's request first goes through the connector's injectSystemaSettings.
 * The request that call returns is then handed to the endpoint method of the same name, along with
 * the caller's request options unchanged. The endpoint's response is returned as is.
 */
package ai.systema.client.internal

import ai.systema.client.Recommender
import ai.systema.connection.RequestOptions
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.EndpointRecommendation
import ai.systema.model.request.RecommendationRequest
import ai.systema.model.response.RecommendationResponse

/**
 * Holds no state beyond the two collaborators given at construction, so each call depends only on
 * its arguments and on them.
 */
internal class RecommenderImpl(
    private val connector: Connector,
    private val endpoint: EndpointRecommendation
): Recommender {

    /**
     * Settings are injected before the endpoint call, so the endpoint receives only what the
     * connector returns and never the caller's raw payload, which may be null.
     */
    override suspend fun getRelated(payload: RecommendationRequest?, requestOptions: RequestOptions?): RecommendationResponse {
        val request = connector.injectSystemaSettings(payload)
        return endpoint.getRelated(request, requestOptions)
    }

    override suspend fun getComplementary(payload: RecommendationRequest?, requestOptions: RequestOptions?): RecommendationResponse {
        val request = connector.injectSystemaSettings(payload)
        return endpoint.getComplementary(request, requestOptions)
    }

    override suspend fun getSimilar(payload: RecommendationRequest?, requestOptions: RequestOptions?): RecommendationResponse {
        val request = connector.injectSystemaSettings(payload)
        return endpoint.getSimilar(request, requestOptions)
    }

    override suspend fun getCategoryTrending(payload: RecommendationRequest?, requestOptions: RequestOptions?): RecommendationResponse {
        val request = connector.injectSystemaSettings(payload)
        return endpoint.getCategoryTrending(request, requestOptions)
    }

    override suspend fun getCategoryPopular(payload: RecommendationRequest?, requestOptions: RequestOptions?): RecommendationResponse {
        val request = connector.injectSystemaSettings(payload)
        return endpoint.getCategoryPopular(request, requestOptions)
    }

    override suspend fun getTrending(payload: RecommendationRequest?, requestOptions: RequestOptions?): RecommendationResponse {
        val request = connector.injectSystemaSettings(payload)
        return endpoint.getTrending(request, requestOptions)
    }

    override suspend fun getPopular(payload: RecommendationRequest?, requestOptions: RequestOptions?): RecommendationResponse {
        val request = connector.injectSystemaSettings(payload)
        return endpoint.getPopular(request, requestOptions)
    }
}
