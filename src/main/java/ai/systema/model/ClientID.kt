package ai.systema.model

import ai.systema.exception.EmptyStringException
import ai.systema.model.internal.Raw

/**
 * ClientID type.
 */
data class ClientID(override val raw: String) : Raw<String> {
    /**
     * Same rules as APIKey: not blank and at most 256 characters.
     */
    init {
        /** ClientID cannot be blank. */
        if(raw.isBlank()) throw EmptyStringException("ClientID")

        /** ClientID cannot exceed 256 characters. */
        require(raw.length <= 256)  { "ClientID is too long" }
    }

    override fun toString(): String {
        return raw
    }
}
