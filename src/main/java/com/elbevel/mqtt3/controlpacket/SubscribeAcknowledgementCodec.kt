/*
 * Converts subscribe acknowledgement packets to and from bytes, and can size a frame without
 * consuming it. Decoding reads the command byte and a length prefix, then a body holding a packet
 * id and return codes, and restores the buffer's limit afterwards. peekFrameSize lets a stream
 * reader wait for a whole frame before calling decode.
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

object SubscribeAcknowledgementCodec {
    fun decode(buffer: ReadBuffer, context: DecodeContext): SubscribeAcknowledgement {
        
        val header = MqttFixedHeader(buffer.readUByte())
        // The caller's limit is saved before the body is bounded so the finally block can restore
        // it, even when decoding throws partway through the body.
        val framingOuterLimit = buffer.limit()
        val framingLength = MqttRemainingLengthCodec.decode(buffer, context)
        // A truncated frame is rejected before the body is bounded. If the prefix declares 10
        // bytes but only 6 remain, decoding fails here.
        if (framingLength.toInt() > buffer.remaining()) {
            throw DecodeException(
                field = "SubscribeAcknowledgement.@FramedBy", byteOffset = buffer.position(),
                expected = "a fully-buffered $framingLength-byte framed body",
                actual = "${buffer.remaining()} bytes available",
            )
        }
        MqttRemainingLengthCodec.applyBound(buffer, framingLength)
        val framingStart = buffer.position()
        val framingBound = framingStart + framingLength.toInt()
        try {
            
        
        val packetId = buffer.readUShort()
        val returnCodes = ArrayList<SubAckReturnCode>()
        // Every byte after the packet id is read as a return code until the buffer's limit, so a
        // body of exactly two bytes yields an empty list.
        while (buffer.position() < buffer.limit()) {
            returnCodes.add(SubAckReturnCodeCodec.decode(buffer, context))
        }
        // The body must end exactly framingLength bytes after framingStart; if it does not, the
        // packet is rejected.
        if (buffer.position() != framingBound) {
            throw DecodeException(
                field = "SubscribeAcknowledgement.@FramedBy",
                byteOffset = buffer.position(),
                expected = "body to consume $framingLength bytes",
                actual = "${buffer.position() - framingStart} bytes",
            )
        }
        return SubscribeAcknowledgement(
            header = header,
            packetId = packetId,
            returnCodes = returnCodes,
        )
        } finally {
            buffer.setLimit(framingOuterLimit)
        }
    }

    fun encode(value: SubscribeAcknowledgement, context: EncodeContext, factory: BufferFactory): ReadBuffer {
        // writeHeader writes the stored command byte unchanged, and writeBody writes the packet id
        // and then each return code in list order. FramedEncoder is given MqttRemainingLengthCodec
        // for the length prefix.
        return FramedEncoder.encode(factory, MqttRemainingLengthCodec, context, 1,
            writeHeader = { buffer ->
                buffer.writeUByte(value.header.raw)
            },
            writeBody = { buffer ->
                buffer.writeUShort(value.packetId)
                for (element in value.returnCodes) {
                    SubAckReturnCodeCodec.encode(buffer, element, context)
                }
            },
        )
    }

    /**
     * Reports how many bytes the next [SubscribeAcknowledgement] frame spans
     * without decoding or consuming anything.
     *
     * Structural requirements: 1 command byte + the framing length prefix +
     * the length-declared body.
     *
     * @return [PeekResult.Complete] with the frame's total byte count, or
     *   [PeekResult.NeedsMoreData] when not enough bytes are fully present
     *   yet; other failures while reading the length prefix are rethrown
     */
    fun peekFrameSize(stream: StreamProcessor, baseOffset: Int = 0): PeekResult {
        // Command byte plus at least one length-prefix byte
        if (stream.available() - baseOffset < 2) return PeekResult.NeedsMoreData
        
        // The prefix is read from a peeked view of at most 5 bytes that starts just after the
        // command byte. A null peek means too few bytes are buffered.
        val framingPeek = stream.peekBuffer(baseOffset + 1, 5) ?: return PeekResult.NeedsMoreData
        try {
            val framingPeekStart = framingPeek.position()
            val framingLength = try {
                MqttRemainingLengthCodec.decode(framingPeek, DecodeContext.Empty)
            } catch (e: Throwable) {
                // Exceptions are matched by simple class name. Only these three kinds, which come
                // from a prefix cut short, become NeedsMoreData; all others are rethrown.
                when (e::class.simpleName) {
                    "BufferUnderflowException", "ArrayIndexOutOfBoundsException", "IndexOutOfBoundsException" ->
                        return PeekResult.NeedsMoreData
                    else -> throw e
                }
            }
            val framingPrefixWidth = framingPeek.position() - framingPeekStart
            // With a 2-byte prefix declaring 200, total is 1 + 2 + 200 = 203. Complete is returned
            // only once 203 bytes are available past baseOffset.
            val total = 1 + framingPrefixWidth + framingLength.toInt()
            return if (stream.available() - baseOffset >= total) {
                PeekResult.Complete(total)
            } else PeekResult.NeedsMoreData
        } finally {
            (framingPeek as? PlatformBuffer)?.freeNativeMemory()
        }
    }

}
