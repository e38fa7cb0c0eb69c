package ai.systema.endpoint.internal

import ai.systema.connection.internal.Connector
import ai.systema.endpoint.EndpointTracker

/**
 * Declares no members, so every EndpointTracker member comes from interface defaults.
 */
class EndpointTrackerImpl(private val connector: Connector) : EndpointTracker {

}
