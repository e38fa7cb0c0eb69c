/*
 * Wraps an API key string in a type that rejects blank values and values longer than 256
 * characters when constructed. The key serializes as a bare string through the companion object,
 * and deserializing reads a string and turns it back into a key through toAPIKey.
 */
package ai.systema.model

import ai.systema.exception.EmptyStringException
import ai.systema.helper.toAPIKey
import ai.systema.model.internal.Raw
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.Serializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * APIKey type.
 */
@Serializable(with = APIKey.Companion::class)
data class APIKey(override val raw: String) : Raw<String> {
    /**
     * Whitespace-only keys such as "  " raise EmptyStringException, and a 257-character key fails
     * require with IllegalArgumentException.
     */
    init {
        /** APIKey cannot be blank. */
        if(raw.isBlank()) throw EmptyStringException("APIKey")

        /** APIKey cannot exceed 256 characters. */
        require(raw.length <= 256)  { "APIKey is too long" }
    }

    /**
     * Returns the raw key, so string templates show the value itself rather than the data class
     * form.
     */
    override fun toString(): String {
        return raw
    }

    @Serializer(forClass = APIKey::class)
    companion object : KSerializer<APIKey> {
        private val serializer: KSerializer<String> = String.serializer()
        override val descriptor: SerialDescriptor
            get() = TODO("Not yet implemented")

        override fun serialize(encoder: Encoder, value: APIKey) {
            // Writes only the inner string, so the encoded key is a bare value rather than an
            // object.
            serializer.serialize(encoder, value.raw)
        }

        override fun deserialize(decoder: Decoder): APIKey {
            return serializer.deserialize(decoder).toAPIKey()
        }
    }
}
