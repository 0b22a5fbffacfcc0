/*
 * Reads and writes an unsubscribe request frame made of one fixed-header byte, a remaining-length
 * prefix, a 16-bit packet id and then topic filter entries until the body ends. Decode narrows the
 * buffer's limit to the framed body so the entry loop stops at the frame end, and restores the
 * caller's limit afterwards. Encode leaves the length prefixing to FramedEncoder. A stream reader
 * can call peekFrameSize first to learn whether a whole frame is buffered before calling decode.
 */
package com.elbevel.mqtt3.controlpacket

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.PlatformBuffer
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.DecodeException
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.codec.FramedEncoder
import com.elbevel.buffer.codec.PeekResult
import com.elbevel.buffer.stream.StreamProcessor
import com.elbevel.mqtt.controlpacket.MqttFixedHeader
import com.elbevel.mqtt.controlpacket.MqttRemainingLengthCodec

object UnsubscribeRequestCodec {
    fun decode(
        buffer: ReadBuffer,
        context: DecodeContext,
    ): UnsubscribeRequest {
        val header =
            MqttFixedHeader(
                buffer.readUByte(),
            )
        // @FramedBy bound: frame the body with a bounded sub-view so the body type
        // owns its own end-of-frame detection.
        val framingOuterLimit = buffer.limit()
        val framingLength = MqttRemainingLengthCodec.decode(buffer, context).toInt()
        // A declared body longer than the bytes left is rejected here instead of being partly
        // decoded.
        if (framingLength > buffer.remaining()) {
            throw DecodeException(
                "UnsubscribeRequest.@FramedBy",
                buffer.position(),
                "a fully-buffered ${framingLength.toUInt()}-byte framed body",
                "${buffer.remaining()} bytes available",
            )
        }
        // The entry loop below stops at buffer.limit(), so it depends on this call bounding the
        // buffer to the body.
        MqttRemainingLengthCodec.applyBound(buffer, framingLength.toUInt())
        val framingStart = buffer.position()
        val framingBound = framingStart + framingLength
        try {
            val packetId =
                buffer.readUShort()
            val topicEntries =
                buildList {
                    // A body that holds only the packet id gives an empty entry list without an
                    // error.
                    while (buffer.position() < buffer.limit()) {
                        add(TopicFilterEntryCodec.decode(buffer, context))
                    }
                }
            // This catches a body consumed short of or past its declared length, for example a
            // declared 10 bytes against 12 bytes read.
            if (buffer.position() != framingBound) {
                throw DecodeException(
                    "UnsubscribeRequest.@FramedBy",
                    buffer.position(),
                    "body to consume ${framingLength.toUInt()} bytes",
                    "${buffer.position() - framingStart} bytes",
                )
            }
            return UnsubscribeRequest(
                header = header,
                packetId = packetId,
                topicEntries = topicEntries,
            )
        } finally {
            // Done in finally so the caller's outer limit comes back even when decoding throws,
            // leaving any following frames readable.
            buffer.setLimit(framingOuterLimit)
        }
    }

    fun encode(
        value: UnsubscribeRequest,
        context: EncodeContext,
        factory: BufferFactory,
    ): ReadBuffer =
        FramedEncoder.encode(
            factory = factory,
            lengthCodec = MqttRemainingLengthCodec,
            context = context,
            headerSize = 1,
            writeHeader = { buffer ->
                buffer.writeUByte(value.header.raw)
            },
            writeBody = { buffer ->
                buffer.writeUShort(value.packetId)
                for (element in value.topicEntries) {
                    TopicFilterEntryCodec.encode(buffer, element, context)
                }
            },
        )

    /**
     * Bounded peek for [UnsubscribeRequest].
     * Skips the fixed-header byte, decodes the length prefix, and reports the frame
     * size only once the total frame is fully buffered.
     *
     * [baseOffset] lets a loop walk consecutive frames.
     */
    fun peekFrameSize(
        stream: StreamProcessor,
        baseOffset: Int = 0,
    ): PeekResult {
        // At least the header byte plus one length byte must be present past baseOffset.
        if (stream.available() - baseOffset < 2) return PeekResult.NeedsMoreData
        // Up to five bytes after the header byte are peeked for the length prefix, and a null peek
        // is treated as too little data.
        val framingPeek =
            stream.peekBuffer(baseOffset + 1, 5)
                ?: return PeekResult.NeedsMoreData
        try {
            val framingPeekStart = framingPeek.position()
            val framingLength =
                try {
                    MqttRemainingLengthCodec.decode(framingPeek, DecodeContext.Empty).toInt()
                } catch (e: Throwable) {
                    // Matching on the simple class name sorts underflow from any buffer type as a
                    // truncated prefix, while any other error propagates.
                    when (e::class.simpleName) {
                        "BufferUnderflowException", "IndexOutOfBoundsException", "ArrayIndexOutOfBoundsException" ->
                            return PeekResult.NeedsMoreData
                        else -> throw e
                    }
                }
            val framingPrefixWidth = framingPeek.position() - framingPeekStart

            // For example, a 1-byte prefix announcing 10 body bytes gives 1 + 1 + 10 = 12.
            val total = 1 + framingPrefixWidth + framingLength
            return if (stream.available() - baseOffset >= total) {
                PeekResult.Complete(total)
            } else {
                PeekResult.NeedsMoreData
            }
        } finally {
            (framingPeek as? PlatformBuffer)?.freeNativeMemory()
        }
    }
}
