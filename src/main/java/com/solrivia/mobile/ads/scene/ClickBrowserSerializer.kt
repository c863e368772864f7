package com.solrivia.mobile.ads.scene

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes BidExtClickBrowser as its int value.
 */
object ClickBrowserSerializer : KSerializer<BidExtClickBrowser?> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("BidExtClickBrowser", PrimitiveKind.INT).nullable

    override fun deserialize(decoder: Decoder): BidExtClickBrowser? {
        // Reads the bare int and maps it back through fromValue, the reverse of writing
        // value.value below; an explicit null reads back as null.
        return if (decoder.decodeNotNullMark()) BidExtClickBrowser.fromValue(decoder.decodeInt()) else decoder.decodeNull()
    }

    override fun serialize(encoder: Encoder, value: BidExtClickBrowser?) {
        // Null is written as an explicit null instead of an int.
        if (value == null) {
            encoder.encodeNull()
            return
        }
        encoder.encodeInt(value.value)
    }
}
