package ai.systema.client

import ai.systema.client.internal.SystemaImpl
import ai.systema.configuration.Configuration
import ai.systema.configuration.Credentials
import ai.systema.configuration.SystemaKVStore
import ai.systema.connection.internal.Connector
import ai.systema.enums.EndpointType
import ai.systema.enums.EnvironmentType
import ai.systema.helper.toAPIKey
import ai.systema.helper.toClientID
import ai.systema.helper.logging.SystemaLogLevel
import io.ktor.http.Url

/**
 * Creates an instance of the `SystemaAI` entry point.
 *
 * This function initializes a `Connector` with the provided credentials, environment type,
 * log level, proxy configurations, meta, and key-value store implementation, then returns an
 * implementation of the `SystemaAI` interface.
 *
 * @param clientID The unique client identifier.
 * @param apiKey The optional API key for authentication (default: "NOT_REQUIRED_YET").
 * @param environment The type of environment for the instance (default: `EnvironmentType.DEV`).
 * @param logLevel The log level for debugging purposes (default: `SystemaLogLevel.INFO`).
 * @param proxyUrls Optional map of custom server proxies for internal endpoints.
 * @param meta Optional metadata for the instance.
 * @param kvStore A key-value store implementation for Systema to use locally.
 * @return An implementation of the `SystemaAI` interface.
 */
fun SystemaAI(
    clientID: String,
    apiKey: String = "NOT_REQUIRED_YET",
    environment: EnvironmentType = EnvironmentType.DEV,
    logLevel: SystemaLogLevel = SystemaLogLevel.INFO,
    proxyUrls: Map<EndpointType, String> = emptyMap(),
    meta: Map<String, Any> = emptyMap(),
    kvStore: SystemaKVStore
): SystemaAI {
    // These rebind the raw strings, so only the converted forms reach Credentials.
    val clientID = clientID.toClientID()
    val apiKey = apiKey.toAPIKey()

    // Each proxy string is parsed into a Url here, when the instance is built, not at request
    // time. An empty map leaves proxyDestinations empty.
    val urls = proxyUrls.entries.associate { Pair(it.key, Url(it.value)) }
    // meta is not part of this configuration. It goes straight to SystemaImpl below.
    val configuration = Configuration(
        credentials = Credentials(
            clientID = clientID,
            apiKey = apiKey,
            environment = environment,
            proxyUrls = urls,
        ),
        logLevel = logLevel,
        kvStore = kvStore
    )
    // The Connector is built only after credentials, log level and kvStore are set, and it takes
    // them all from this one configuration.
    val connector = Connector(configuration)
    return SystemaImpl(connector, meta)
}
