/*
 * Encodes and decodes UNSUBACK frames, which are one fixed-header byte, a remaining length read
 * and written by MqttRemainingLengthCodec, and a two-byte packet id. decode narrows the buffer's
 * limit to the framed body, requires the body to be used up exactly, and always restores the old
 * limit. encode gives FramedEncoder the header and body writers together with the same length
 * codec. peekFrameSize works out the total frame size from a stream without consuming it, so
 * callers can wait until a whole packet is present.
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

object UnsubscribeAcknowledgmentCodec {
    fun decode(buffer: ReadBuffer, context: DecodeContext): UnsubscribeAcknowledgment {
        val header = MqttFixedHeader(buffer.readUByte())
        // The old limit is saved here so the finally block can restore it even when decoding
        // throws.
        val __framingOuterLimit = buffer.limit()
        val __framedLen = MqttRemainingLengthCodec.decode(buffer, context)
        // The whole body must already be in the buffer before the limit is narrowed to it.
        if (__framedLen.toInt() > buffer.remaining()) {
            throw DecodeException("UnsubscribeAcknowledgment.@FramedBy", buffer.position(), "a fully-buffered $__framedLen-byte framed body", "${buffer.remaining()} bytes available")
        }
        MqttRemainingLengthCodec.applyBound(buffer, __framedLen)
        val __framedExpectedEnd = buffer.position() + __framedLen.toInt()
        try {
            val packetId = buffer.readUShort()
            // The body must be exactly the two-byte id, so a remaining length of 3 leaves the
            // position one byte short and is rejected rather than skipped.
            if (buffer.position() != __framedExpectedEnd) {
                throw DecodeException("UnsubscribeAcknowledgment.@FramedBy", buffer.position(), "body to consume $__framedLen bytes", "${buffer.position() - (__framedExpectedEnd - __framedLen.toInt())} bytes")
            }
            return UnsubscribeAcknowledgment(
                    header = header,
                    packetId = packetId,
                    )
        } finally {
            buffer.setLimit(__framingOuterLimit)
        }
    }

    fun encode(value: UnsubscribeAcknowledgment, context: EncodeContext, factory: BufferFactory): ReadBuffer {
        // The header writer puts out only the raw fixed-header byte and the body writer only the
        // packet id.
        return FramedEncoder.encode(factory, MqttRemainingLengthCodec, context, 1, { buffer ->
            buffer.writeUByte(value.header.raw)
        }) { buffer ->
            buffer.writeUShort(value.packetId)
        }
    }

    fun peekFrameSize(stream: StreamProcessor, baseOffset: Int = 0): PeekResult {
        // At least the header byte and one length byte are needed before the length can be
        // decoded.
        if (stream.available() - baseOffset < 2) return PeekResult.NeedsMoreData
        // Peeks at up to five bytes starting just after the header byte; null means those bytes
        // are not available yet.
        val __framingPeek = stream.peekBuffer(baseOffset + 1, 5) ?: return PeekResult.NeedsMoreData
        try {
            val __framingPeekStart = __framingPeek.position()
            val __framingLength = try {
                MqttRemainingLengthCodec.decode(__framingPeek, DecodeContext.Empty)
            } catch (__e: Throwable) {
                // A truncated length prefix only means more bytes are needed
                when (__e::class.simpleName) {
                    "BufferUnderflowException" -> return PeekResult.NeedsMoreData
                    "ArrayIndexOutOfBoundsException" -> return PeekResult.NeedsMoreData
                    "IndexOutOfBoundsException" -> return PeekResult.NeedsMoreData
                }
                throw __e
            }
            // The width of the length prefix is how far decoding moved the peek buffer.
            val __framingPrefixWidth = __framingPeek.position() - __framingPeekStart
            // One header byte, then the prefix, then the body: a one-byte length of 2 gives a
            // total of 4.
            val __total = 1 + __framingPrefixWidth + __framingLength.toInt()
            if (stream.available() - baseOffset < __total) return PeekResult.NeedsMoreData
            return PeekResult.Complete(__total)
        } finally {
            (__framingPeek as? PlatformBuffer)?.freeNativeMemory()
        }
    }
}
