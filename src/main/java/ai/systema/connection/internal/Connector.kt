/*
 * Sends HTTP requests through the configured Ktor client to the hosts of an endpoint, failing over
 * between them, and fills SDK-owned fields into search, suggest and recommendation payloads.
 * request gets a host list from callableHosts and builds one HttpRequestBuilder. It then points
 * that builder at each host in turn, scales the socket timeout by that host's retry count, and
 * records success, timeout or failure on the host under mutex, so host status carries over between
 * calls. initialize must run first, because refreshDynamicConfig and the injection methods read
 * the lateinit clientUser that it sets.
 */
package ai.systema.connection.internal

import ai.systema.configuration.Compression
import ai.systema.configuration.Configuration
import ai.systema.configuration.DynamicConfigurationManager
import ai.systema.configuration.Impersonate
import ai.systema.configuration.RetryableHost
import ai.systema.connection.RequestOptions
import ai.systema.constants.SystemaConstants
import ai.systema.enums.CallType
import ai.systema.enums.EndpointType
import ai.systema.exception.UnreachableHostsException
import ai.systema.helper.logging.SystemaLoggerFactory
import ai.systema.helper.logging.SystemaSimpleLogger
import ai.systema.model.ClientUser
import ai.systema.model.config.DynamicConfig
import ai.systema.model.request.RecommendationRequest
import ai.systema.model.request.RequestUser
import ai.systema.model.request.SmartSearchRequest
import ai.systema.model.request.SmartSuggestRequest
import io.ktor.client.features.ResponseException
import io.ktor.client.features.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import io.ktor.http.URLProtocol
import io.ktor.network.sockets.ConnectTimeoutException
import io.ktor.network.sockets.SocketTimeoutException
import java.io.IOException
import kotlin.LazyThreadSafetyMode
import kotlin.math.floor
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/*
 * <p>Provides helper method for implementing the low level methods of api clients.
 * Manages the URL to be called and the configuration of the low-level http client
 * and the {@link RequestOptions} to be used for the request.</p>
 * <p>It has basic support for round-robin fail-over of nodes listed in {@link Configuration#getHosts()}.</p>
 */
class Connector(
    private val configuration: Configuration,
): Configuration by configuration, DynamicConfigurationManager {
    private val logger: SystemaSimpleLogger = SystemaLoggerFactory.logger(Connector::class.toString())

    /**
     * 5 * 60 * 1000 = 300000 ms, passed to expireHostsOlderThan on every host selection.
     */
    private val hostStatusExpirationDelayMS: Long = 5 * 60 * 1000L // 5 minutes

    // Guards host status updates
    val mutex = Mutex()

    /**
     * Appended after the field name, giving messages such as "'user' should not be set already in
     * the request. SDK needs to set it."
     */
    private val reqSettingsErrMsg = "should not be set already in the request. SDK needs to set it."

    @Suppress("unused")
    lateinit var dynamicConfig: DynamicConfig
        private set

    /**
     * Stays null until the first refresh, so the first call to refreshDynamicConfig always goes
     * through.
     */
    private var lastRefreshedAt: Instant? = null
    private val configMutex = Mutex()

    /**
     * Reading this before initialize assigns it throws UninitializedPropertyAccessException.
     */
    internal lateinit var clientUser: ClientUser
    // Initialized in the initialize() suspend function

    /**
     * Returns the hosts of the endpoint that are up for the call type.
     * If none of them is up, they are all reset and returned.
     */
    suspend fun callableHosts(endpointType: EndpointType, callType: CallType): List<RetryableHost> =
        mutex.withLock {
            // An endpoint type missing from the map gives an empty list, which request turns into
            // a "No hosts available" error.
            val candidates = hosts[endpointType].orEmpty()
            candidates.expireHostsOlderThan(hostStatusExpirationDelayMS)
            val hostsCallType = candidates.filterCallType(callType)
            val hostsCallTypeAreUp = hostsCallType.filter { it.isUp }
            when {
                // When every host for the call type is down, all are reset and returned, so a call
                // is still attempted instead of failing at once. forEach yields Unit, and run
                // discards it to return the list.
                hostsCallTypeAreUp.isEmpty() -> hostsCallType.forEach { host ->
                    host.reset()
                }.run { hostsCallType }
                else -> hostsCallTypeAreUp
            }
        }

    fun httpRequestBuilder(
        httpMethod: HttpMethod,
        path: String,
        protocol: URLProtocol?,
        requestOptions: RequestOptions?,
        body: String?
    ): HttpRequestBuilder {
        // Host, protocol and port are set here only as a base; request overwrites them for each
        // host it tries.
        return HttpRequestBuilder().apply {
            url.path(path)
            url.protocol = protocol ?: URLProtocol.HTTPS
            method = httpMethod
            compress(body)
            setCredentials(configuration.credentials)
            setRequestOptions(requestOptions)
        }
    }

    private fun HttpRequestBuilder.compress(payload: String?) {
        when {
            payload != null -> {
                if (compression != Compression.None) {
                    throw UnsupportedOperationException("Compression is not supported yet")
                }
                // A null payload leaves the builder's body untouched.
                body = payload
            }
        }
    }

    /**
     * Being public and inline with a reified T, this function can only use public members such as
     * mutex and callableHosts, and the response type is fixed at each call site.
     */
    suspend inline fun <reified T: Any> request(
        httpMethod: HttpMethod,
        endpointType: EndpointType,
        callType: CallType,
        path: String,
        requestOptions: RequestOptions?,
        body: String? = null
    ): T {
        val hosts = callableHosts(endpointType, callType)
        // The list is local to one call and created only when the first error is added, so no
        // thread-safety mode is needed.
        val errors by lazy(LazyThreadSafetyMode.NONE) { mutableListOf<Throwable>() }
        // One builder is reused for every attempt, so path, method, body, credentials and options
        // carry over and only the target and timeout change per host.
        val requestBuilder = httpRequestBuilder(httpMethod, path, URLProtocol.HTTPS, requestOptions, body)
        // Each host is tried in turn; retryable errors move on to the next host.
        if (hosts.isEmpty()) errors.add(IllegalStateException("No hosts available"))
        hosts.forEach { host ->
            requestBuilder.url.host = host.url.host
            requestBuilder.url.protocol = host.url.protocol
            requestBuilder.url.port = host.url.port
            try {
                setTimeout(requestBuilder, requestOptions, callType, host)
                // This non-local return, allowed because the function is inline, leaves request on
                // the first success and skips the remaining hosts.
                return httpClient.request<T>(requestBuilder).apply {
                    // Successful call, the host is healthy again
                    mutex.withLock {
                        host.reset()
                    }
                }
            } catch (exception: Exception) {
                // Every exception is recorded before it is classified, including ones about to be
                // rethrown.
                errors.add(exception)
                when (exception) {
                    is SocketTimeoutException, is ConnectTimeoutException -> {
                        mutex.withLock {
                            host.hasTimedOut()
                        }
                    }

                    is ResponseException -> when (floor(exception.response.status.value / 100F)) {
                        4F -> throw exception
                        else -> mutex.withLock {
                            host.hasFailed()
                        }
                    }

                    // Retryable errors (IOException, 5xx, etc.)
                    // Retry strategy : Continue
                    is IOException -> {
                        // Other I/O failures also mark the host failed and let the next host be
                        // tried.
                        mutex.withLock {
                            host.hasFailed()
                        }
                    }
                    else -> throw exception
                }
            }
        }
        // No connectable host left
        throw UnreachableHostsException(errors)
    }

    fun setTimeout(
        httpRequestBuilder: HttpRequestBuilder,
        requestOptions: RequestOptions?,
        callType: CallType,
        host: RetryableHost
    ) {
        httpRequestBuilder.timeout {
            // Each earlier retry lengthens the wait. For example, a 2000 ms timeout on a host with
            // retryCount 2 gives 2000 * 3 = 6000 ms.
            socketTimeoutMillis = requestOptions.getTimeout(callType) * (host.retryCount + 1)
        }
    }

    override suspend fun initialize(requestOptions: RequestOptions?) {
        // clientUser must be assigned before the refresh, which calls refreshSession on it.
        clientUser = Impersonate.clientUser(kvStore)
        refreshDynamicConfig()
    }

    /* Guarded by a mutex so that concurrent callers refresh only once
        */
    override suspend fun refreshDynamicConfig(requestOptions: RequestOptions?) {
        configMutex.withLock {
            // Returns early while the last refresh is newer than now minus maxSessionDuration.
            // Callers that waited on configMutex see the new timestamp and skip.
            if (lastRefreshedAt != null && lastRefreshedAt!! >= Clock.System.now().minus(SystemaConstants.maxSessionDuration))
                return
            lastRefreshedAt = Clock.System.now()
            clientUser.refreshSession(kvStore)
            logger.debug("Refreshed dynamic config at: $lastRefreshedAt")
        }
    }

    /**
     * Runs the throttled refresh before doing anything else.
     */
    override suspend fun prepDynamicRoute(endpointType: EndpointType, actionType: String): String {
        refreshDynamicConfig()
        TODO("Implement using dynamic config")
    }

    override suspend fun prepDynamicPayload(actionType: String): String {
        refreshDynamicConfig()
        TODO("Implement using dynamic config")
    }

    internal suspend fun injectSystemaSettings(payload: RecommendationRequest?): RecommendationRequest {
        val req = payload ?: RecommendationRequest()
        // Callers may not supply these fields; require throws IllegalArgumentException if either
        // is already set.
        require(req.environment == null) { "'environment' $reqSettingsErrMsg" }
        require(req.user == null) { "'user' $reqSettingsErrMsg" }
        req.environment = credentials.environment.value
        // Copies the current session values without calling refreshSession.
        req.user = clientUser.let { user ->
            RequestUser(fingerprint = user.fingerprint, sessionId = user.sessionId, userIdHash = user.userIdHash)
        }
        return req
    }

    internal suspend fun injectSystemaSettings(payload: SmartSuggestRequest?): SmartSuggestRequest {
        // A missing payload becomes a request with an empty query.
        val req = payload ?: SmartSuggestRequest(query = "")
        require(req.environment == null) { "'environment' $reqSettingsErrMsg" }
        require(req.user == null) { "'user' $reqSettingsErrMsg" }
        req.environment = credentials.environment.value
        req.user = getRequestUser()
        return req
    }

    internal suspend fun injectSystemaSettings(payload: SmartSearchRequest?): SmartSearchRequest {
        val req = payload ?: SmartSearchRequest()
        require(req.environment == null) { "'environment' $reqSettingsErrMsg" }
        require(req.user == null) { "'user' $reqSettingsErrMsg" }
        req.environment = credentials.environment.value
        req.user = getRequestUser()
        return req
    }

    private suspend fun getRequestUser(): RequestUser {
        // The session is refreshed on every call here, without the maxSessionDuration throttle
        // that refreshDynamicConfig applies.
        clientUser.refreshSession(kvStore)
        return clientUser.let { user ->
            RequestUser(fingerprint = user.fingerprint, sessionId = user.sessionId, userIdHash = user.userIdHash)
        }
    }
}
