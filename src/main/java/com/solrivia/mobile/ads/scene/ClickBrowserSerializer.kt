package com.solrivia.mobile.ads.scene

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes BidExtClickBrowser as its int value.
 */
object ClickBrowserSerializer : KSerializer<BidExtClickBrowser?> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("BidExtClickBrowser", PrimitiveKind.INT)

    override fun deserialize(decoder: Decoder): BidExtClickBrowser? {
        // Reads the bare int and maps it back through fromValue, the reverse of writing
        // value.value below.
        return BidExtClickBrowser.fromValue(decoder.decodeInt())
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
