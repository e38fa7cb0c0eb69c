package ai.systema.model.tracker.view

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The items of one result that were shown together.
 */
@Serializable
data class ItemContainer(
    @SerialName("Items") val items: List<Map<String, String>>,
    @SerialName("ResultId") val resultId: String,
)

/**
 * One shown item of a container, named by its rec id.
 */
fun prepContainerItem(recId: String): Map<String, String> = mapOf("RecId" to recId)
