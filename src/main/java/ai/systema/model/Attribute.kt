/*
 * Wraps a non-blank attribute name, and toString returns the raw value. The companion object is
 * its serializer, so an attribute is encoded and decoded as a plain string.
 */
package ai.systema.model

import ai.systema.exception.EmptyStringException
import ai.systema.helper.toAttribute
import ai.systema.model.internal.Raw
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Attribute type.
 */
@Serializable(with = Attribute.Companion::class)
data class Attribute(override val raw: String) : Raw<String> {
    /**
     * Whitespace-only names are rejected as well; unlike APIKey, there is no length limit.
     */
    init {
        /** Attribute cannot be blank. */
        if(raw.isBlank()) throw EmptyStringException("Attribute")
    }

    override fun toString(): String {
        return raw
    }

    companion object : KSerializer<Attribute> {
        private val serializer: KSerializer<String> = String.serializer()
        /**
         * Reuses the String descriptor, so the encoded form looks the same as a plain string.
         */
        override val descriptor: SerialDescriptor = serializer.descriptor

        override fun serialize(encoder: Encoder, value: Attribute) {
            String.serializer().serialize(encoder, value.raw)
        }

        override fun deserialize(decoder: Decoder): Attribute {
            // The decoded string is turned into an Attribute through toAttribute.
            return serializer.deserialize(decoder).toAttribute()
        }
    }
}
