package ai.systema.model.tracker

import kotlinx.datetime.Clock

/**
 * When an event happened, as an ISO-8601 instant.
 */
typealias TrackEventDate = String

/**
 * The time now, read anew on each access.
 */
val curTrackEventDate: TrackEventDate
    get() = Clock.System.now().toString()
