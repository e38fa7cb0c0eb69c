/*
 * Holds every client setting (credentials, timeouts, log level, per-endpoint host lists, headers,
 * optional engine and client setup block, compression and key-value store) as read-only
 * constructor values exposed through Configuration, and builds one HTTP client from them.
 */
package ai.systema.configuration.internal

import ai.systema.configuration.Compression
import ai.systema.configuration.Configuration
import ai.systema.configuration.Credentials
import ai.systema.configuration.RetryableHost
import ai.systema.configuration.SystemaKVStore
import ai.systema.configuration.internal.extension.getHttpClient
import ai.systema.enums.EndpointType
import ai.systema.helper.logging.SystemaLogLevel

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine

internal class ConfigurationImpl(
    override val credentials: Credentials,
    override val writeTimeout: Long,
    override val readTimeout: Long,
    override val logLevel: SystemaLogLevel,
    override val hosts: Map<EndpointType, List<RetryableHost>>,
    override val defaultHeaders: Map<String, String>?,
    override val engine: HttpClientEngine?,
    override val httpClientConfig: (HttpClientConfig<*>.() -> Unit)?,
    override val compression: Compression,
    override val kvStore: SystemaKVStore
) : Configuration {
    /**
     * Built once during construction, after all constructor properties are assigned, so
     * getHttpClient can read them; every later access returns this same client.
     */
    override val httpClient: HttpClient = getHttpClient()
}
