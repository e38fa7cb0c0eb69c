/*
 * Per-request user identity; all three fields are required and none has a default.
 */
package ai.systema.model.request

import kotlinx.serialization.Serializable

@Serializable
data class RequestUser(
    val fingerprint: String,
    val sessionId: String,
    val userIdHash: String,
)
