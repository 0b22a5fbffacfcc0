/*
 * Decodes, encodes and sizes DISCONNECT frames, which have a header byte and a length prefix but
 * no body. decode reads the header and the length, and it accepts only a zero length, because it
 * reads no body bytes. peekFrameSize lets a stream reader learn the full frame size before it
 * calls decode.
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

object DisconnectNotificationCodec {
    fun decode(
        buffer: ReadBuffer,
        context: DecodeContext,
    ): DisconnectNotification {
        val header = MqttFixedHeader(buffer.readUByte())
        // The finally block restores this limit, so the caller's buffer keeps its limit whatever
        // applyBound changed, even when a check throws.
        val framingOuterLimit = buffer.limit()
        val framingLength = MqttRemainingLengthCodec.decode(buffer, context)
        // A declared length larger than the bytes left is rejected before any bound is set. For
        // example, E0 05 followed by only 3 bytes throws, reporting 3 bytes available.
        if (framingLength.toInt() > buffer.remaining()) {
            throw DecodeException(
                "DisconnectNotification.@FramedBy",
                buffer.position(),
                "a fully-buffered $framingLength-byte framed body",
                "${buffer.remaining()} bytes available",
            )
        }
        MqttRemainingLengthCodec.applyBound(buffer, framingLength)
        val framingBodyStart = buffer.position()
        val framingBound = framingBodyStart + framingLength.toInt()
        return try {
            // Nothing is read from the body, so this passes only for length 0. With E0 00 the
            // bound equals the body start, and decode returns. With E0 02 the bound is start+2,
            // and decode throws, reporting 0 bytes consumed.
            if (buffer.position() != framingBound) {
                throw DecodeException(
                    "DisconnectNotification.@FramedBy",
                    buffer.position(),
                    "body to consume $framingLength bytes",
                    "${buffer.position() - framingBodyStart} bytes",
                )
            }
            DisconnectNotification(header)
        } finally {
            buffer.setLimit(framingOuterLimit)
        }
    }

    /**
     * The header lambda writes the stored header byte, and the body lambda writes nothing, so the
     * encoded body is empty.
     */
    fun encode(
        value: DisconnectNotification,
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
        // Two bytes are the least a frame can have: the header byte and a one-byte length.
        if (stream.available() - baseOffset < 2) {
            return PeekResult.NeedsMoreData
        }
        val peekBuffer = stream.peekBuffer(baseOffset + 1, 5)
        return if (peekBuffer == null) {
            PeekResult.NeedsMoreData
        } else {
            // The finally block also runs on the early returns inside the catch, so the peek
            // window's native memory is freed on every exit.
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
                val prefixWidth = peekBuffer.position() - framingStart
                // For E0 00 the prefix is 1 byte and the length is 0, so the total is 2, and
                // Complete(2) is returned once 2 bytes are available past baseOffset.
                val total = 1 + prefixWidth + remainingLength
                if (stream.available() - baseOffset >= total) PeekResult.Complete(total) else PeekResult.NeedsMoreData
            } finally {
                (peekBuffer as? PlatformBuffer)?.freeNativeMemory()
            }
        }
    }
}
