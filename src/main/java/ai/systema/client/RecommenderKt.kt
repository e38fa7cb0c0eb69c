package ai.systema.client

import ai.systema.client.internal.RecommenderImpl
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.EndpointRecommendation

/**
 * Creates a [Recommender] instance for recommendation-related API operations.
 *
 * @param connector The [Connector] instance responsible for handling communication
 *                  with the Systema AI server.
 * @return A [Recommender] instance configured with the provided [Connector].
 */
fun Recommender(connector: Connector): Recommender = RecommenderImpl(connector, EndpointRecommendation(connector))
