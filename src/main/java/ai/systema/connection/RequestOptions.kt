package ai.systema.connection

import kotlinx.serialization.json.JsonObject

class RequestOptions {
    val headers: MutableMap<String, Any> = mutableMapOf()
    val urlParameters: MutableMap<String, Any> = mutableMapOf()
    var writeTimeout: Long? = null
    var readTimeout: Long? = null
    var body: JsonObject? = null

    /**
     * Sets the `X-Forwarded-For` header, which carries the originating client IP address when
     * requests pass through a proxy, load-balancer, or CDN.
     *
     * @param ipAddress valid ip address
     */
    fun headerForwardedFor(ipAddress: String) {
        headers.put("X-Forwarded-For", ipAddress)
    }

    /**
     * Sets the `X-Systema-Client-Id` header.
     * @param clientId value that you can use to track your user
     */
    fun headerSystemaClientId(clientId: String) {
        headers.put("X-Systema-Client-Id", clientId)
    }

    /**
     * A null value is skipped rather than stored, so any existing entry for the key stays; a
     * non-null value replaces it.
     */
    fun parameter(key: String, value: Any?) {
        value?.let { urlParameters.put(key, it) }
    }

    /**
     * Same null rule as parameter: passing null never removes a header already set.
     */
    fun header(key: String, value: Any?) {
        value?.let { headers.put(key, it) }
    }
}
