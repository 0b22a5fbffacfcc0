/*
 * Reads, writes and measures PUBACK frames. decode parses the type byte and remaining length, then
 * bounds the buffer to the declared body. It reads the packet id and requires that the id consumed
 * exactly the declared length. encode writes the header byte and the id through FramedEncoder.
 * peekFrameSize inspects only a peeked window of the stream to tell whether a whole frame has
 * arrived. decode throws on short input, so it expects the full frame to be buffered already.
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

object PublishAcknowledgmentCodec {
    fun decode(
        buffer: ReadBuffer,
        context: DecodeContext,
    ): PublishAcknowledgment {
        val header: MqttFixedHeader = MqttFixedHeader(buffer.readUByte())
        // Captured before applyBound narrows the limit, so the finally block can restore the
        // caller's view.
        val framingOuterLimit: Int = buffer.limit()
        val framingLength: UInt = MqttRemainingLengthCodec.decode(buffer, context)
        // Fails early when the declared body is longer than what the buffer still holds.
        if (framingLength.toInt() > buffer.remaining()) {
            throw DecodeException(
                "PublishAcknowledgment.@FramedBy",
                buffer.position(),
                "a fully-buffered ${framingLength}-byte framed body",
                "${buffer.remaining()} bytes available",
            )
        }
        MqttRemainingLengthCodec.applyBound(buffer, framingLength)
        val framingStart: Int = buffer.position()
        val framingEnd: Int = framingStart + framingLength.toInt()
        try {
            // Reads the two-byte packet id inside the narrowed limit. A declared length under 2
            // leaves too few bytes for this read.
            val packetId: UShort = buffer.readUShort()
            // Catches a declared length above 2. For example, length 3 leaves position at
            // framingStart + 2, one short of framingEnd, so the extra byte is reported instead of
            // skipped.
            if (buffer.position() != framingEnd) {
                throw DecodeException(
                    "PublishAcknowledgment.@FramedBy",
                    buffer.position(),
                    "body to consume ${framingLength} bytes",
                    "${buffer.position() - framingStart} bytes",
                )
            }
            // A MalformedPacketException from the init block, raised for nonzero reserved flags,
            // still passes through the finally, so the limit is restored.
            return PublishAcknowledgment(header, packetId)
        } finally {
            // Restore the limit narrowed by applyBound
            buffer.setLimit(framingOuterLimit)
        }
    }

    /**
     * The header lambda writes the stored fixed-header byte, and the body lambda writes only the
     * two-byte packet id.
     */
    fun encode(
        value: PublishAcknowledgment,
        context: EncodeContext,
        factory: BufferFactory,
    ): ReadBuffer =
        FramedEncoder.encode(
            factory,
            MqttRemainingLengthCodec,
            context,
            1,
            { buffer -> buffer.writeUByte(value.header.raw) },
        ) { buffer ->
            buffer.writeUShort(value.packetId)
        }

    /**
     * For example, bytes 40 02 00 05 give prefixWidth 1 and total 1 + 1 + 2 = 4. With only 3 bytes
     * available past baseOffset, it returns NeedsMoreData.
     */
    fun peekFrameSize(stream: StreamProcessor, baseOffset: Int = 0): PeekResult {
        // A frame needs at least the type byte and one length byte before the prefix can be read.
        if (stream.available() - baseOffset < 2) return PeekResult.NeedsMoreData
        val framingPeek: ReadBuffer = stream.peekBuffer(baseOffset + 1, 5) ?: return PeekResult.NeedsMoreData
        try {
            val framingPeekStart: Int = framingPeek.position()
            val framingLength: UInt = try {
                MqttRemainingLengthCodec.decode(framingPeek, DecodeContext.Empty)
            } catch (e: Throwable) {
                // A truncated length prefix means more bytes are needed
                when (e::class.simpleName) {
                    "BufferUnderflowException",
                    "ArrayIndexOutOfBoundsException",
                    "IndexOutOfBoundsException",
                    -> return PeekResult.NeedsMoreData
                }
                // Only the three underflow-style exceptions count as a short read. Everything else
                // is rethrown.
                throw e
            }
            val prefixWidth: Int = framingPeek.position() - framingPeekStart
            val total: Int = 1 + prefixWidth + framingLength.toInt()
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
