/*
 * Defines how dynamic configuration is loaded and refreshed, then used to prepare a route for an
 * endpoint and action or a payload for an action; either may be null.
 */
package ai.systema.configuration

import ai.systema.connection.RequestOptions
import ai.systema.enums.EndpointType

interface DynamicConfigurationManager {
    suspend fun initialize(
        requestOptions: RequestOptions? = null,
    )

    suspend fun refreshDynamicConfig(
        requestOptions: RequestOptions? = null,
    )

    suspend fun prepDynamicRoute(
        endpointType: EndpointType,
        actionType: String,
    ): String?

    suspend fun prepDynamicPayload(
        actionType: String,
    ): String?
}
