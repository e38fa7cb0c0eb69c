package ai.systema.helper.internal

import io.ktor.utils.io.core.toByteArray
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Computes the HMAC SHA-256 of [key], using this string as the secret key.
 *
 * @param key The message that is hashed.
 * @return The HMAC SHA-256 as a lowercase hexadecimal string.
 */
fun String.sha256(key: String): String {
    // A new Mac per call, so no instance is shared across threads.
    val sha256HMAC = Mac.getInstance("HmacSHA256")
    // This string is the HMAC key; Ktor's toByteArray defaults to UTF-8.
    val secretKey = SecretKeySpec(this.toByteArray(), "HmacSHA256")
    sha256HMAC.init(secretKey)

    return sha256HMAC.doFinal(key.toByteArray()).toHex(true)
}
