/*
 * Plain holder for client ID, API key and environment used as Credentials.
 */
package ai.systema.configuration.internal

import ai.systema.configuration.Credentials
import ai.systema.enums.EndpointType
import ai.systema.enums.EnvironmentType
import ai.systema.model.APIKey
import ai.systema.model.ClientID

import io.ktor.http.Url

class CredentialsImpl(
    override val clientID: ClientID,
    override val apiKey: APIKey,
    override val environment: EnvironmentType,
    override val proxyUrls: Map<EndpointType, Url> = emptyMap()
): Credentials
