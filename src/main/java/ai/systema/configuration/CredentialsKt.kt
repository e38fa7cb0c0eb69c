/*
 * Provides a factory function named like the interface, so callers write Credentials(...) instead
 * of using the internal class.
 */
@file:JvmName("CredentialsKt")

package ai.systema.configuration

import ai.systema.configuration.internal.CredentialsImpl
import ai.systema.enums.EndpointType
import ai.systema.enums.EnvironmentType
import ai.systema.model.APIKey
import ai.systema.model.ClientID
import io.ktor.http.Url

/**
 * The environment defaults to DEV and the proxy map to empty; all values go to CredentialsImpl
 * unchanged.
 */
fun Credentials(
    clientID: ClientID,
    apiKey: APIKey,
    environment: EnvironmentType = EnvironmentType.DEV,
    proxyUrls: Map<EndpointType, Url> = emptyMap(),
): Credentials =
    CredentialsImpl(
        clientID = clientID,
        apiKey = apiKey,
        environment = environment,
        proxyUrls = proxyUrls,
    )
