package ai.systema.helper.internal

import java.net.URLEncoder

/**
 * Converts the string to a URI-encoded format using UTF-8 encoding.
 *
 * @return The URI-encoded string.
 */
fun String.encodeUTF8(): String {
    // Form-style encoding, so a space becomes "+", not "%20".
    return URLEncoder.encode(this, "UTF-8")
}
