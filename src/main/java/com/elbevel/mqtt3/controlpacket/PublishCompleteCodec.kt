/*
 * Converts PUBCOMP packets between wire bytes and PublishComplete values, and measures how many
 * buffered bytes a whole frame needs. decode reads the header byte, then the remaining-length
 * varint, then the 2-byte identifier, narrowing the buffer's limit to the frame and restoring it
 * afterwards. encode hands framing to FramedEncoder with separate header and body writers.
 * peekFrameSize inspects the stream without consuming it, so a caller can wait until a complete
 * frame has arrived before calling decode.
 */
package com.elbevel.mqtt3.controlpacket

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.PlatformBuffer
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.WriteBuffer
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.DecodeException
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.codec.FramedEncoder
import com.elbevel.buffer.codec.PeekResult
import com.elbevel.buffer.stream.StreamProcessor
import com.elbevel.mqtt.controlpacket.MqttFixedHeader
import com.elbevel.mqtt.controlpacket.MqttRemainingLengthCodec

object PublishCompleteCodec {
    fun decode(
        buffer: ReadBuffer,
        context: DecodeContext,
    ): PublishComplete {
        val header = MqttFixedHeader(buffer.readUByte())
        // The caller's limit is saved so that the finally block can restore it after applyBound
        // narrows it, even when decoding throws.
        val __framingOuterLimit = buffer.limit()
        val __framingLength = MqttRemainingLengthCodec.decode(buffer, context)
        // The whole body must already be buffered; a truncated frame fails here instead of reading
        // past its end.
        if (__framingLength.toInt() > buffer.remaining()) {
            throw DecodeException(
                "PublishComplete.@FramedBy",
                buffer.position(),
                "a fully-buffered $__framingLength-byte framed body",
                "${buffer.remaining()} bytes available",
            )
        }
        MqttRemainingLengthCodec.applyBound(buffer, __framingLength)
        val __framingStart = buffer.position()
        // The body's end position. For example, start 2 and length 2 give bound 4, and any length
        // other than 2 trips the check below.
        val __framingBound = __framingStart + __framingLength.toInt()
        try {
            val packetId = buffer.readUShort()
            // The body must consume exactly the framed remaining length.
            if (buffer.position() != __framingBound) {
                throw DecodeException(
                    "PublishComplete.@FramedBy",
                    buffer.position(),
                    "body to consume $__framingLength bytes",
                    "${buffer.position() - __framingStart} bytes",
                )
            }
            return PublishComplete(header, packetId)
        } finally {
            buffer.setLimit(__framingOuterLimit)
        }
    }

    /**
     * The body writer emits only the two identifier bytes.
     */
    fun encode(
        value: PublishComplete,
        context: EncodeContext,
        factory: BufferFactory,
    ): ReadBuffer =
        FramedEncoder.encode(
            factory,
            MqttRemainingLengthCodec,
            context,
            1,
            { buffer: PlatformBuffer ->
                buffer.writeUByte(value.header.raw)
            },
        ) { buffer: WriteBuffer ->
            buffer.writeUShort(value.packetId)
        }

    fun peekFrameSize(
        stream: StreamProcessor,
        baseOffset: Int = 0,
    ): PeekResult {
        // Smallest valid MQTT fixed header: 1-byte control packet header +
        // 1-byte remaining-length varint. Anything less is incomplete; bail
        // before consuming the varint to keep the contract clean for zero-byte
        // and one-byte streams.
        if (stream.available() - baseOffset < 2) return PeekResult.NeedsMoreData
        // Peeks up to 5 bytes starting just after the header byte; a null peek is treated as
        // needing more data.
        val __framingPeek = stream.peekBuffer(baseOffset + 1, 5) ?: return PeekResult.NeedsMoreData
        try {
            val __framingPeekStart = __framingPeek.position()
            val __framingLength =
                try {
                    MqttRemainingLengthCodec
                        .decode(__framingPeek, DecodeContext.Empty)
                        .toInt()
                } catch (__e: Throwable) {
                    // A buffered prefix that ends mid-varint surfaces as one of these
                    // platform-specific bounds exceptions; that means more data is needed,
                    // not a malformed frame.
                    when (__e::class.simpleName) {
                        "BufferUnderflowException" -> return PeekResult.NeedsMoreData
                        "ArrayIndexOutOfBoundsException" -> return PeekResult.NeedsMoreData
                        "IndexOutOfBoundsException" -> return PeekResult.NeedsMoreData
                    }
                    throw __e
                }
            // The varint width in bytes. For example, remaining length 2 takes one byte, giving a
            // total of 1 + 1 + 2 = 4.
            val __framingPrefixWidth = __framingPeek.position() - __framingPeekStart
            val __total = 1 + __framingPrefixWidth + __framingLength
            return if (stream.available() - baseOffset >= __total) {
                PeekResult.Complete(__total)
            } else {
                PeekResult.NeedsMoreData
            }
        } finally {
            // Peeked buffers are released on every exit path, including the early returns inside
            // the catch.
            if (__framingPeek is PlatformBuffer) __framingPeek.freeNativeMemory()
        }
    }
}
