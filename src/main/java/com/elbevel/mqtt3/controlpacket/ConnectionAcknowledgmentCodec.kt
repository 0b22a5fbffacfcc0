/*
 * Decodes, encodes and sizes the framed body of a connection acknowledgment: one fixed-header
 * byte, a remaining-length prefix, then the acknowledge flags and return code. decode reads the
 * header and length, narrows the buffer limit to the body, reads both fields as one short, checks
 * the body was consumed exactly, and restores the limit. encode hands framing to FramedEncoder and
 * writes the same short. peekFrameSize computes the whole packet size from peeked bytes without
 * consuming the stream.
 */
package com.elbevel.mqtt3.controlpacket

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.ByteOrder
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

object ConnectionAcknowledgmentCodec {
    fun decode(buffer: ReadBuffer, context: DecodeContext): ConnectionAcknowledgment {
        val header = MqttFixedHeader(buffer.readUByte())
        // Saved before applyBound narrows the limit, so the finally block can give the caller back
        // its original view of the buffer.
        val framingOuterLimit = buffer.limit()
        val framingLength = MqttRemainingLengthCodec.decode(buffer, context)
        // Rejects a body longer than what is buffered; for example, a length of 2 with only 1 byte
        // remaining throws here instead of reading past the data.
        if (framingLength.toInt() > buffer.remaining()) {
            throw DecodeException(
                "ConnectionAcknowledgment.@FramedBy",
                buffer.position(),
                "a fully-buffered $framingLength-byte framed body",
                "${buffer.remaining()} bytes available",
            )
        }
        MqttRemainingLengthCodec.applyBound(buffer, framingLength)
        val framingStart = buffer.position()
        // The body must end exactly at this position; a length of 2 starting at position 2 gives a
        // bound of 4.
        val framingBound = framingStart + framingLength.toInt()
        try {
            // Both single-byte fields are read as one short and split according to the buffer's byte order
            val batch1 = buffer.readShort().toInt() and 0xffff
            val acknowledgeFlags: UByte
            val returnCode: UByte
            // Flags go in the high byte for big-endian and the low byte otherwise, so
            // acknowledgeFlags is the first body byte in either order; bytes 0x01 0x00 give flags
            // 1 and return code 0.
            if (buffer.byteOrder == ByteOrder.BIG_ENDIAN) {
                acknowledgeFlags = (batch1 ushr 8 and 0xff).toUByte()
                returnCode = (batch1 and 0xff).toUByte()
            } else {
                acknowledgeFlags = (batch1 and 0xff).toUByte()
                returnCode = (batch1 ushr 8 and 0xff).toUByte()
            }
            // Only two bytes are read, so any declared length other than 2 fails here; length 3
            // leaves the position one byte short of the bound.
            if (buffer.position() != framingBound) {
                throw DecodeException(
                    "ConnectionAcknowledgment.@FramedBy",
                    buffer.position(),
                    "body to consume $framingLength bytes",
                    "${buffer.position() - framingStart} bytes",
                )
            }
            return ConnectionAcknowledgment(
                header = header,
                acknowledgeFlags = acknowledgeFlags,
                returnCode = returnCode,
            )
        } finally {
            // Runs even when decoding throws, so later reads are not clipped to this body.
            buffer.setLimit(framingOuterLimit)
        }
    }

    /**
     * The body lambda mirrors decode's byte placement, so the flags are written before the return
     * code in either byte order.
     */
    fun encode(value: ConnectionAcknowledgment, context: EncodeContext, factory: BufferFactory): ReadBuffer =
        FramedEncoder.encode(
            factory = factory,
            lengthCodec = MqttRemainingLengthCodec,
            context = context,
            headerSize = 1,
            writeHeader = { buffer -> buffer.writeUByte(value.header.raw) },
        ) { buffer ->
            if (buffer.byteOrder == ByteOrder.BIG_ENDIAN) {
                buffer.writeShort(
                    ((value.acknowledgeFlags.toInt() and 0xff) shl 8 or
                        (value.returnCode.toInt() and 0xff)).toShort(),
                )
            } else {
                buffer.writeShort(
                    ((value.acknowledgeFlags.toInt() and 0xff) or
                        ((value.returnCode.toInt() and 0xff) shl 8)).toShort(),
                )
            }
        }

    /**
     * Peek-based frame-size discriminator for [ConnectionAcknowledgment].
     *
     * @param stream The byte stream processor to peek at
     * @param baseOffset Offset in the stream at which the packet starts
     * @return PeekResult indicating NeedsMoreData or Complete(size)
     */
    fun peekFrameSize(
        stream: StreamProcessor,
        baseOffset: Int = 0,
    ): PeekResult {
        // At least the header byte and one length byte past baseOffset must be present before
        // peeking.
        if (stream.available() - baseOffset < 2) {
            return PeekResult.NeedsMoreData
        }
        // Peeks at most five bytes after the header byte for the length prefix; a null peek is
        // reported as missing data.
        val framingPeek = stream.peekBuffer(baseOffset + 1, 5) ?: return PeekResult.NeedsMoreData
        try {
            val framingPeekStart = framingPeek.position()
            val framingLength = try {
                MqttRemainingLengthCodec.decode(framingPeek, DecodeContext.Empty)
            } catch (e: Throwable) {
                // A truncated remaining-length prefix means more bytes are needed
                when (e::class.simpleName) {
                    "BufferUnderflowException" -> return PeekResult.NeedsMoreData
                    "ArrayIndexOutOfBoundsException" -> return PeekResult.NeedsMoreData
                    "IndexOutOfBoundsException" -> return PeekResult.NeedsMoreData
                }
                // Any other failure, such as a malformed prefix, reaches the caller unchanged.
                throw e
            }
            val framingPrefixWidth = framingPeek.position() - framingPeekStart
            // For example, a one-byte prefix declaring length 2 gives 1 + 1 + 2 = 4 bytes.
            val total = 1 + framingPrefixWidth + framingLength.toInt()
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
