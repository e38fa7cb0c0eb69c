package ai.systema.client

import ai.systema.client.internal.TrackerImpl
import ai.systema.connection.internal.Connector
import ai.systema.endpoint.EndpointTracker

/**
 * Creates an instance of the [Tracker] interface.
 *
 * This function initializes a [Tracker] implementation using the provided [Connector]
 * and [EndpointTracker].
 *
 * @param connector The [Connector] instance responsible for handling communication
 *                  with the Systema AI server.
 * @return A [Tracker] instance configured with the provided [Connector].
 */
fun Tracker(connector: Connector): Tracker = TrackerImpl(connector, EndpointTracker(connector))
