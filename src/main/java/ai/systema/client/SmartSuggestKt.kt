package ai.systema.client

import ai.systema.client.internal.SmartSuggestImpl
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.EndpointSmartSuggest

/**
 * Creates a [SmartSuggest] instance for smart suggestion-related API operations.
 *
 * @param connector The [Connector] instance responsible for handling communication
 *                  with the Systema AI server.
 * @return A [SmartSuggest] instance configured with the provided [Connector].
 */
fun SmartSuggest(connector: Connector): SmartSuggest = SmartSuggestImpl(connector, EndpointSmartSuggest(connector))
