/*
 * Holds what a client supplies to connect: its ID, API key, environment and optional per-endpoint
 * proxy URLs.
 */
package ai.systema.configuration

import ai.systema.enums.EndpointType
import ai.systema.enums.EnvironmentType
import ai.systema.model.APIKey
import ai.systema.model.ClientID
import io.ktor.http.Url

interface Credentials {
    val clientID: ClientID
    val apiKey: APIKey
    val environment: EnvironmentType
    val proxyUrls: Map<EndpointType, Url>
}
