/*
 * Body of a page-view event whose fields and capitalised keys are the same as ItemClickEvent's,
 * including nullable ProductId and RecId. The Type value is the only thing that separates the two
 * in JSON. No field has a default.
 */
package ai.systema.model.tracker.view

import ai.systema.enums.TrackerEventType
import ai.systema.model.tracker.TrackEventDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PageViewEvent(
    @SerialName("ClientId") val clientId: String,
    @SerialName("Environment") val environment: String,
    @SerialName("Fingerprint") val fingerprint: String,
    @SerialName("SessionId") val sessionId: String,
    @SerialName("UserAgent") val userAgent: String,
    @SerialName("UserName") val userName: String?,
    @SerialName("Sequence") val sequence: Int,
    @SerialName("ProductId") val productId: String?,
    @SerialName("RecId") val recId: String?,
    @SerialName("Type") val type: TrackerEventType,
    @SerialName("Referrer") val referrer: String?,
    @SerialName("Url") val url: String?,
    @SerialName("EventDate") val eventDate: TrackEventDate,
    @SerialName("Version") val version: String,
)
