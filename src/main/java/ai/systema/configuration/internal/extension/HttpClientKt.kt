/*
 * Builds a Ktor HTTP client from a Configuration. getHttpClient uses the configured engine when
 * one is set and Ktor's default engine otherwise, and applies configure in both cases. configure
 * runs the caller's httpClientConfig hook first, then installs JSON, logging, user-agent and
 * timeout support. It also registers a default request step that adds the configured headers. That
 * step also adds a Content-Encoding header for POST and PUT requests when gzip compression is
 * selected.
 */
package ai.systema.configuration.internal.extension

import ai.systema.configuration.Compression
import ai.systema.configuration.Configuration
import ai.systema.helper.logging.toKtorLogLevel
import ai.systema.serialize.internal.jsonNonStrict

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.features.HttpTimeout
import io.ktor.client.features.UserAgent
import io.ktor.client.features.defaultRequest
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.json.serializer.KotlinxSerializer
import io.ktor.client.features.logging.Logger
import io.ktor.client.features.logging.Logging
import io.ktor.client.features.logging.SIMPLE
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod

internal fun Configuration.getHttpClient() =
    engine?.let { HttpClient(it) { configure(this@getHttpClient) } } ?: HttpClient {
        configure(
            this@getHttpClient,
        )
    }

internal fun HttpClientConfig<*>.configure(rootConfig: Configuration) {
    // The hook runs before the installs and default request below, so those are applied after
    // whatever it sets.
    rootConfig.httpClientConfig?.invoke(this)

    install(JsonFeature) {
        serializer = KotlinxSerializer(jsonNonStrict)
    }

    install(Logging) {
        level = toKtorLogLevel(rootConfig.logLevel)
        logger = Logger.SIMPLE
    }

    install(UserAgent) {
        agent = "Systema SDK/0.1.0-alpha"
    }

    install(HttpTimeout)

    defaultRequest {
        rootConfig.defaultHeaders?.forEach { (key, value) ->
            header(
                key,
                value,
            )
        }
        if (method.canCompress()) {
            compressionHeader(rootConfig.compression)
        }
    }
}

/**
 * Only POST and PUT return true, so every other method never gets a Content-Encoding header.
 */
internal fun HttpMethod.canCompress() = this == HttpMethod.Post || this == HttpMethod.Put

internal fun HttpRequestBuilder.compressionHeader(compression: Compression) {
    when (compression) {
        Compression.Gzip -> {
            header(HttpHeaders.ContentEncoding, "gzip")
        }
        // Compression.None adds no header and leaves the request as it is.
        Compression.None -> Unit
    }
}
