package ai.systema.connection.internal

import ai.systema.configuration.Credentials
import ai.systema.configuration.RetryableHost
import ai.systema.enums.CallType
import ai.systema.enums.EndpointType
import io.ktor.http.Url
import kotlinx.datetime.Clock

/**
 * For each endpoint type, its proxy url where one is given, else the client's own host; each url
 * serves both reads and writes.
 */
fun Credentials.getHosts(): Map<EndpointType, List<RetryableHost>> =
    EndpointType.values().associateWith { type ->
        val url = proxyUrls[type] ?: Url("https://$clientID.apps.systema.ai")
        listOf(RetryableHost(url, CallType.Read), RetryableHost(url, CallType.Write))
    }

/**
 * Hosts whose status is older than [expirationDelayMS] are reset, so they are tried again.
 */
fun List<RetryableHost>.expireHostsOlderThan(expirationDelayMS: Long) {
    val now = Clock.System.now().toEpochMilliseconds()
    forEach { if (now - it.lastUpdated > expirationDelayMS) it.reset() }
}

fun List<RetryableHost>.filterCallType(callType: CallType): List<RetryableHost> = filter { it.callType == callType }

fun RetryableHost.reset() {
    isUp = true
    retryCount = 0
    lastUpdated = Clock.System.now().toEpochMilliseconds()
}

fun RetryableHost.hasFailed() {
    isUp = false
    lastUpdated = Clock.System.now().toEpochMilliseconds()
}

/**
 * A timed-out host stays up, and its next call waits longer.
 */
fun RetryableHost.hasTimedOut() {
    isUp = true
    retryCount += 1
    lastUpdated = Clock.System.now().toEpochMilliseconds()
}
