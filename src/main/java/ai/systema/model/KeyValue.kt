/*
 * A serializable pair of a string name and a string value.
 */
package ai.systema.model

import kotlinx.serialization.Serializable

@Serializable
data class KeyValue(val name: String, val value: String)
