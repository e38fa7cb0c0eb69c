/*
 * Provides a factory function named like the Configuration interface that fills in default values
 * and returns the internal implementation; the JvmName annotation fixes the class name that Java
 * callers see.
 */
@file:JvmName("ConfigurationKt")

package ai.systema.configuration

import ai.systema.configuration.internal.ConfigurationImpl
import ai.systema.configuration.internal.DEFAULT_READ_TIMEOUT
import ai.systema.configuration.internal.DEFAULT_WRITE_TIMEOUT
import ai.systema.connection.internal.getHosts
import ai.systema.enums.EndpointType
import ai.systema.helper.logging.SystemaLogLevel
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine

/**
 * The hosts default is computed on each call from the credentials argument, so different
 * credentials give different default hosts. kvStore has no default and must always be passed.
 * Every other argument goes to ConfigurationImpl unchanged.
 */
fun Configuration(
    credentials: Credentials,
    writeTimeout: Long = DEFAULT_WRITE_TIMEOUT,
    readTimeout: Long = DEFAULT_READ_TIMEOUT,
    logLevel: SystemaLogLevel = SystemaLogLevel.INFO,
    hosts: Map<EndpointType, List<RetryableHost>> = credentials.getHosts(),
    defaultHeaders: Map<String, String>? = null,
    engine: HttpClientEngine? = null,
    httpClientConfig: (HttpClientConfig<*>.() -> Unit)? = null,
    compression: Compression = Compression.None,
    kvStore: SystemaKVStore,
): Configuration =
    ConfigurationImpl(
        credentials = credentials,
        writeTimeout = writeTimeout,
        readTimeout = readTimeout,
        logLevel = logLevel,
        hosts = hosts,
        defaultHeaders = defaultHeaders,
        engine = engine,
        httpClientConfig = httpClientConfig,
        compression = compression,
        kvStore = kvStore,
    )
