/*
 * Stores a nullable Bitmap as a Base64 string of its JPEG encoding and decodes it back, mapping
 * null, empty or unreadable input to null.
 */
package com.tortetra.common.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import java.io.ByteArrayOutputStream

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * 可空的Bitmap序列化器
 */
object NullableBitmapSerializer : KSerializer<Bitmap?> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("NullableBitmap", PrimitiveKind.STRING)

    @OptIn(ExperimentalSerializationApi::class)
    override fun deserialize(decoder: Decoder): Bitmap? {
        // The null mark is read before any string. Any exception while decoding the Base64 or the
        // image gives null, and BitmapFactory returns null for bytes it cannot decode.
        if (!decoder.decodeNotNullMark()) return decoder.decodeNull()
        return try {
            val bitmapString = decoder.decodeString()
            if (bitmapString.isEmpty()) null else {
                val bitmapBytes = Base64.decode(bitmapString, Base64.NO_WRAP)
                BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.size)
            }
        } catch (e: Exception) {
            null
        }
    }

    override fun serialize(encoder: Encoder, value: Bitmap?) {
        if (value == null) {
            encoder.encodeNull()
        } else {
            val byteArrayOutputStream = ByteArrayOutputStream()
            // JPEG at quality 85 is lossy and has no alpha channel, so a round trip changes pixels
            // and drops transparency.
            value.compress(Bitmap.CompressFormat.JPEG, 85, byteArrayOutputStream)
            val bitmapString =
                Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP)
            encoder.encodeString(bitmapString)
        }
    }
}
