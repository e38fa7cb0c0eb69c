package ai.systema.client

import ai.systema.client.internal.SmartSearchImpl
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.EndpointSmartSearch

/**
 * Creates a [SmartSearch] instance for search-related API operations.
 *
 * @param connector The [Connector] instance responsible for handling communication
 *                  with the Systema AI server.
 * @return A [SmartSearch] instance configured with the provided [Connector].
 */
fun SmartSearch(connector: Connector): SmartSearch = SmartSearchImpl(connector, EndpointSmartSearch(connector))
