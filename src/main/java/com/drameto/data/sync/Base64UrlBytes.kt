/*
 * Lets serializable classes store byte arrays as unpadded base64url strings by routing both
 * directions through Bytes.
 */
package com.drameto.data.sync

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Kotlinx-serialization adapter for unpadded base64url byte fields —
 * annotate byte members with `@Serializable(with = Base64UrlBytes::class)`.
 * Decode throws on malformed input.
 */
object Base64UrlBytes : KSerializer<ByteArray> {
    /**
     * The field is declared a STRING primitive, so formats treat it as plain text.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Base64UrlBytes", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: ByteArray) = encoder.encodeString(Bytes.encode(value))
    /**
     * Malformed text throws IllegalArgumentException from the JDK decoder.
     */
    override fun deserialize(decoder: Decoder): ByteArray = Bytes.decode(decoder.decodeString())
}
