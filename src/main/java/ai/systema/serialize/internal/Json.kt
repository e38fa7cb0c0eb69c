package ai.systema.serialize.internal

import kotlinx.serialization.json.Json

/**
 * Reads responses: keys the SDK doesn't know are skipped.
 */
val jsonNonStrict = Json {
    ignoreUnknownKeys = true
    isLenient = true
}

/**
 * Writes request and event bodies: fields left at their defaults are not sent.
 */
val jsonNoDefaults = Json {
    encodeDefaults = false
}
