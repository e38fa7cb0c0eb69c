/*
 * Extensions that fill an outgoing ktor request: credentials become two headers taken from their
 * raw values, and request options add their own headers and url parameters.
 */
package ai.systema.connection.internal

import ai.systema.configuration.Credentials
import ai.systema.connection.RequestOptions
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter

internal fun HttpRequestBuilder.setCredentials(credentials: Credentials) {
    header("X-Client-Id", credentials.clientID.raw)
    header("X-Api-Key", credentials.apiKey.raw)
}

internal fun HttpRequestBuilder.setRequestOptions(requestOptions: RequestOptions?) {
    // A null options object, or null headers or parameters inside it, adds nothing.
    requestOptions?.headers?.forEach { (key, value) -> header(key, value) }
    requestOptions?.urlParameters?.forEach { (key, value) -> parameter(key, value) }
}
