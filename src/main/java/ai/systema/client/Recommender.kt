/*
 * Declares the recommendation calls a client offers; each suspends and returns a
 * RecommendationResponse. Here the payload and request options both default to null.
 * EndpointRecommendation has seven methods with the same names, but they take a non-null payload.
 */
package ai.systema.client

import ai.systema.connection.RequestOptions
import ai.systema.model.request.RecommendationRequest
import ai.systema.model.response.RecommendationResponse

/**
 * Recommendations: product ones need the payload's id, category ones its category, and the main
 * ones neither.
 */
interface Recommender {
    suspend fun getRelated(payload: RecommendationRequest? = null, requestOptions: RequestOptions? = null): RecommendationResponse
    suspend fun getComplementary(payload: RecommendationRequest? = null, requestOptions: RequestOptions? = null): RecommendationResponse
    suspend fun getSimilar(payload: RecommendationRequest? = null, requestOptions: RequestOptions? = null): RecommendationResponse
    suspend fun getCategoryTrending(payload: RecommendationRequest? = null, requestOptions: RequestOptions? = null): RecommendationResponse
    suspend fun getCategoryPopular(payload: RecommendationRequest? = null, requestOptions: RequestOptions? = null): RecommendationResponse
    suspend fun getTrending(payload: RecommendationRequest? = null, requestOptions: RequestOptions? = null): RecommendationResponse
    suspend fun getPopular(payload: RecommendationRequest? = null, requestOptions: RequestOptions? = null): RecommendationResponse
}
