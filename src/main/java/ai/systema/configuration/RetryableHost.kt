/*
 * A host URL for one call type, plus mutable availability and retry state that data-class equality
 * and copy ignore.
 */
package ai.systema.configuration

import ai.systema.enums.CallType
import io.ktor.http.Url
import kotlinx.datetime.Clock

data class RetryableHost(
    val url: Url,
    val callType: CallType = CallType.Read,
) {
    internal var isUp = true
    internal var retryCount = 0
    internal var lastUpdated = Clock.System.now().toEpochMilliseconds()
}
