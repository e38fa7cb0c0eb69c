/*
 * Wraps a string unchanged in APIKey, ClientID or Attribute by calling that type's constructor.
 */
package ai.systema.helper

import ai.systema.model.APIKey
import ai.systema.model.Attribute
import ai.systema.model.ClientID

fun String.toAPIKey(): APIKey = APIKey(this)

fun String.toClientID(): ClientID = ClientID(this)

fun String.toAttribute(): Attribute = Attribute(this)
