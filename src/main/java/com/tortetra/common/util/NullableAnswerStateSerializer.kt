/*
 * Serializes a nullable Compose MutableState<AnswerState> as the name of its enum constant, or as
 * null, and wraps each decoded value in a new mutableStateOf.
 */
package com.tortetra.common.util

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.tortetra.common.projectbase.model.AnswerState

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object NullableAnswerStateSerializer : KSerializer<MutableState<AnswerState>?> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("NullableAnswerState", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): MutableState<AnswerState>? {
        // The null mark is read before any string. A name that valueOf does not recognise decodes
        // to UNANSWERED instead of failing.
        return if (decoder.decodeNotNullMark()) {
            mutableStateOf(
                runCatching { AnswerState.valueOf(decoder.decodeString()) }
                    .getOrDefault(AnswerState.UNANSWERED)
            )
        } else {
            decoder.decodeNull()
            null
        }
    }

    override fun serialize(encoder: Encoder, value: MutableState<AnswerState>?) {
        if (value == null) {
            encoder.encodeNull()
        } else {
            // Only the current value's name is written. Decoding builds a new state holder, so
            // observers of the old instance do not carry over.
            encoder.encodeString(value.value.name)
        }
    }
}
