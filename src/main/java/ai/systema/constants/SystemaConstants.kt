package ai.systema.constants

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

object SystemaConstants {
    /**
     * A session older than this is replaced by a new one.
     */
    val maxSessionDuration: Duration = 30.minutes
}
