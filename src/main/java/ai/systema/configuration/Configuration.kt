/*
 * Describes everything the client needs to make HTTP calls: credentials, timeouts, log level,
 * hosts per endpoint type, default headers, compression, key-value storage and the HTTP client
 * itself.
 */
package ai.systema.configuration

import ai.systema.connection.RequestOptions
import ai.systema.enums.CallType
import ai.systema.enums.EndpointType
import ai.systema.helper.logging.SystemaLogLevel
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine

@Suppress("MemberExtensionNameClash")
interface Configuration {
    val credentials: Credentials
    val writeTimeout: Long
    val readTimeout: Long
    val logLevel: SystemaLogLevel
    val httpClientConfig: (HttpClientConfig<*>.() -> Unit)?
    val engine: HttpClientEngine?
    val hosts: Map<EndpointType, List<RetryableHost>>
    val httpClient: HttpClient
    val defaultHeaders: Map<String, String>?
    val compression: Compression
    val kvStore: SystemaKVStore

    /**
     * Per-request options take priority; when the options are null or hold no value, the
     * configured read or write timeout is used, picked by the call type.
     */
    fun RequestOptions?.getTimeout(callType: CallType): Long =
        when (callType) {
            CallType.Read -> this?.readTimeout ?: readTimeout
            CallType.Write -> this?.writeTimeout ?: writeTimeout
        }
}
