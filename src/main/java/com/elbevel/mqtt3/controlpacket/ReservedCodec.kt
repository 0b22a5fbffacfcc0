/*
 * Handles packet type 0, which has a header byte and a Remaining Length but no body, so decode
 * accepts only a length of 0 and encode writes an empty body. peekFrameSize sizes a frame from a
 * stream, and decode reads a fully buffered frame, narrowing the limit to it and restoring that
 * limit in a finally block. The low-nibble flags are checked nowhere, since Reserved has no init
 * block.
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

object ReservedCodec {
    fun decode(
        buffer: ReadBuffer,
        context: DecodeContext,
    ): Reserved {
        val header = MqttFixedHeader(buffer.readUByte())
        val framingOuterLimit = buffer.limit()
        val framingLength = MqttRemainingLengthCodec.decode(buffer, context)
        // The buffered-bytes check comes first. For example, 0x00 0x05 with only three bytes after
        // the prefix fails with the fully-buffered message, not the body-length one.
        if (framingLength.toInt() > buffer.remaining()) {
            throw DecodeException(
                "Reserved.@FramedBy",
                buffer.position(),
                "a fully-buffered $framingLength-byte framed body",
                "${buffer.remaining()} bytes available",
            )
        }
        MqttRemainingLengthCodec.applyBound(buffer, framingLength)
        val framingBodyStart = buffer.position()
        val framingBound = framingBodyStart + framingLength.toInt()
        return try {
            // Nothing is read between setting the bound and this test, so any non-zero length
            // fails. For example, 0x00 0x03 followed by three bytes reports 0 bytes consumed.
            if (buffer.position() != framingBound) {
                throw DecodeException(
                    "Reserved.@FramedBy",
                    buffer.position(),
                    "body to consume $framingLength bytes",
                    "${buffer.position() - framingBodyStart} bytes",
                )
            }
            Reserved(header)
        } finally {
            buffer.setLimit(framingOuterLimit)
        }
    }

    /**
     * The body lambda writes nothing, so the frame is the header byte followed by a length of 0.
     */
    fun encode(
        value: Reserved,
        context: EncodeContext,
        factory: BufferFactory,
    ): ReadBuffer =
        FramedEncoder.encode(
            factory,
            MqttRemainingLengthCodec,
            context,
            1,
            { buffer: PlatformBuffer -> buffer.writeUByte(value.header.raw) },
        ) { _: WriteBuffer -> }

    fun peekFrameSize(
        stream: StreamProcessor,
        baseOffset: Int = 0,
    ): PeekResult {
        // One byte past baseOffset cannot hold both the header and a length byte.
        if (stream.available() - baseOffset < 2) {
            return PeekResult.NeedsMoreData
        }
        val peekBuffer = stream.peekBuffer(baseOffset + 1, 5)
        return if (peekBuffer == null) {
            PeekResult.NeedsMoreData
        } else {
            try {
                val framingStart = peekBuffer.position()
                val remainingLength: Int =
                    try {
                        MqttRemainingLengthCodec.decode(peekBuffer, DecodeContext.Empty).toInt()
                    } catch (e: Throwable) {
                        // A truncated length prefix means more bytes are needed; matched by name across platforms.
                        when (e::class.simpleName) {
                            "BufferUnderflowException" -> return PeekResult.NeedsMoreData
                            "ArrayIndexOutOfBoundsException" -> return PeekResult.NeedsMoreData
                            "IndexOutOfBoundsException" -> return PeekResult.NeedsMoreData
                        }
                        throw e
                    }
                // This counts the prefix bytes that decode consumed. For example, 0x00 0x80 0x01
                // gives a length of 128 from a two-byte prefix, so the total is 1 + 2 + 128 = 131.
                val prefixWidth = peekBuffer.position() - framingStart
                // For example, 0x00 0x00 gives a total of 1 + 1 + 0 = 2 bytes.
                val total = 1 + prefixWidth + remainingLength
                // baseOffset shifts the frame's start, so with baseOffset 3 a 2-byte frame needs 5
                // available bytes.
                if (stream.available() - baseOffset >= total) PeekResult.Complete(total) else PeekResult.NeedsMoreData
            } finally {
                (peekBuffer as? PlatformBuffer)?.freeNativeMemory()
            }
        }
    }
}
