/*
 * The low-level recommendation endpoint has seven suspending calls, each taking a non-null
 * RecommendationRequest and optional RequestOptions and returning a RecommendationResponse. The
 * function below, named like the interface, is how callers obtain one.
 */
package ai.systema.endpoint

import ai.systema.connection.RequestOptions
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.internal.EndpointRecommendationImpl
import ai.systema.model.request.RecommendationRequest
import ai.systema.model.response.RecommendationResponse

interface EndpointRecommendation {
    suspend fun getRelated(payload: RecommendationRequest, requestOptions: RequestOptions? = null): RecommendationResponse
    suspend fun getComplementary(payload: RecommendationRequest, requestOptions: RequestOptions? = null): RecommendationResponse
    suspend fun getSimilar(payload: RecommendationRequest, requestOptions: RequestOptions? = null): RecommendationResponse
    suspend fun getCategoryTrending(payload: RecommendationRequest, requestOptions: RequestOptions? = null): RecommendationResponse
    suspend fun getCategoryPopular(payload: RecommendationRequest, requestOptions: RequestOptions? = null): RecommendationResponse
    suspend fun getTrending(payload: RecommendationRequest, requestOptions: RequestOptions? = null): RecommendationResponse
    suspend fun getPopular(payload: RecommendationRequest, requestOptions: RequestOptions? = null): RecommendationResponse
}

/**
 * Callers write EndpointRecommendation(connector) and get an EndpointRecommendationImpl over that
 * connector without naming the internal class.
 */
fun EndpointRecommendation(connector: Connector): EndpointRecommendation = EndpointRecommendationImpl(connector)
