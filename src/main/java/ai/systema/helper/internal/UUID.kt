/*
 * Exposes a random UUID as a plain string.
 */
package ai.systema.helper.internal

object UUID {
    fun randomUUID(): String {
        return java.util.UUID.randomUUID().toString()
    }
}
