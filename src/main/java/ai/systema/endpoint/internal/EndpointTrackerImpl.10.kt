package ai.systema.endpoint.internal

import ai.systema.endpoint.EndpointTracker

/**
 * Overrides nothing, so every EndpointTracker member must have a default body.
 */
class EndpointTrackerImpl(
) : EndpointTracker {
    // Rethrows this throwable unchecked, without wrapping it.
    private inline fun <reified T : Throwable> Throwable.rethrow(): Nothing = throw this
}
