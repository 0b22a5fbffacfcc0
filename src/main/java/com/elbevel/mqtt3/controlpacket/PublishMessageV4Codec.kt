package com.elbevel.mqtt3.controlpacket

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.Charset
import com.elbevel.buffer.PlatformBuffer
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.codec.Codec
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.DecodeException
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.codec.EncodeException
import com.elbevel.buffer.codec.FramedEncoder
import com.elbevel.buffer.codec.Payload
import com.elbevel.buffer.codec.PeekResult
import com.elbevel.buffer.stream.StreamProcessor
import com.elbevel.mqtt.controlpacket.MqttFixedHeader
import com.elbevel.mqtt.controlpacket.MqttRemainingLengthCodec
import com.elbevel.mqtt.controlpacket.QualityOfService

/**
 * Codec for [PublishMessageV4]. It is a class rather than an object because the payload is
 * decoded and encoded by [payloadCodec], which the caller chooses.
 */
class PublishMessageV4Codec<P : Payload>(
    private val payloadCodec: Codec<P>,
) {
    /**
     * Reads the topic name, the packet id when QoS is above 0, then the payload up to the end of
     * the frame. A frame with no payload bytes gives a null payload.
     */
    fun decode(
        buffer: ReadBuffer,
        context: DecodeContext,
    ): PublishMessageV4<P> {
        val partial = partial<P>(buffer, context)
        // The payload slice ends at the frame's end, so the payload codec cannot read into the
        // next packet.
        val payload: P? = if (partial.payload.remaining() > 0) payloadCodec.decode(partial.payload, context) else null
        // A payload codec that stops short of the frame's end would leave bytes unaccounted for,
        // so that is rejected rather than skipped.
        if (partial.payload.remaining() != 0) {
            throw DecodeException(
                "PublishMessageV4.@FramedBy",
                buffer.position() - partial.payload.remaining(),
                "payload to reach the end of the frame",
                "${partial.payload.remaining()} bytes left",
            )
        }
        return PublishMessageV4(partial.header, partial.topicName, partial.packetId, payload)
    }

    /**
     * Writes the same field order that decode reads. The packet id is written only when QoS is
     * above 0, and a null payload writes nothing.
     */
    fun encode(
        value: PublishMessageV4<P>,
        context: EncodeContext,
        factory: BufferFactory,
    ): ReadBuffer =
        FramedEncoder.encode(
            factory = factory,
            lengthCodec = MqttRemainingLengthCodec,
            context = context,
            headerSize = 1,
            writeHeader = { buffer -> buffer.writeUByte(value.header.raw) },
        ) { buffer ->
            // Reserve the two-byte prefix and patch it once the UTF-8 byte length is known.
            val topicNameSizePosition = buffer.position()
            buffer.position(topicNameSizePosition + 2)
            val topicNameBodyStart = buffer.position()
            buffer.writeString(value.topicName, Charset.UTF8)
            val topicNameEnd = buffer.position()
            val topicNameByteLength = topicNameEnd - topicNameBodyStart
            if (topicNameByteLength > 65535) {
                throw EncodeException(
                    "PublishMessageV4.topicName",
                    "UTF-8 byte length $topicNameByteLength exceeds @LengthPrefixed(LengthPrefix.Short) max 65535",
                )
            }
            // The prefix is written high byte first, matching the byte-by-byte read in decode.
            buffer.position(topicNameSizePosition)
            val topicNamePrefix = topicNameByteLength.toUInt()
            buffer.writeUByte(((topicNamePrefix shr 8) and 0xFFu).toUByte())
            buffer.writeUByte((topicNamePrefix and 0xFFu).toUByte())
            buffer.position(topicNameEnd)

            // QoS is bits 2-1 of the fixed header; init has already rejected QoS 3.
            val qos = (value.header.flags shr 1) and 0x3
            if (qos > 0) {
                val packetId = value.packetId
                    ?: throw EncodeException(
                        "PublishMessageV4.packetId",
                        "QoS $qos requires a packet identifier but packetId is null",
                    )
                buffer.writeUShort(packetId)
            }
            value.payload?.let { payloadCodec.encode(buffer, it, context) }
        }

    /**
     * Reports the size of the next whole frame without consuming it. Complete(total) counts the
     * fixed header, the Remaining Length prefix and the body. NeedsMoreData means the frame is not
     * fully present yet. baseOffset is where the frame starts in the stream.
     */
    fun peekFrameSize(
        stream: StreamProcessor,
        baseOffset: Int = 0,
    ): PeekResult {
        // At least the type byte and a one-byte length prefix are needed before peeking.
        if (stream.available() - baseOffset < 2) return PeekResult.NeedsMoreData
        // Skips the type byte and peeks up to 5 bytes for the length prefix; null means too little
        // is buffered.
        val framingPeek = stream.peekBuffer(baseOffset + 1, 5) ?: return PeekResult.NeedsMoreData
        try {
            val framingPeekStart = framingPeek.position()
            val framingLength = try {
                MqttRemainingLengthCodec.decode(framingPeek, DecodeContext.Empty)
            } catch (e: Throwable) {
                // A truncated length prefix means more bytes are needed
                when (e::class.simpleName) {
                    "BufferUnderflowException",
                    "ArrayIndexOutOfBoundsException",
                    "IndexOutOfBoundsException",
                    -> return PeekResult.NeedsMoreData
                }
                // Any other failure, such as a malformed prefix, propagates instead of waiting for
                // data.
                throw e
            }
            val prefixWidth = framingPeek.position() - framingPeekStart
            // For example, a 300-byte body takes a two-byte prefix, so total = 1 + 2 + 300 = 303.
            val total = 1 + prefixWidth + framingLength.toInt()
            return if (stream.available() - baseOffset >= total) {
                PeekResult.Complete(total)
            } else {
                PeekResult.NeedsMoreData
            }
        } finally {
            (framingPeek as? PlatformBuffer)?.freeNativeMemory()
        }
    }

    /**
     * A PUBLISH whose topic name and packet id are decoded but whose payload is still raw bytes,
     * so the caller can decode or copy it as it sees fit.
     */
    class Partial<P : Payload>(
        val header: MqttFixedHeader,
        val topicName: String,
        val packetId: UShort?,
        val payload: ReadBuffer,
    )

    companion object {
        /**
         * Decodes a PUBLISH up to its payload. [Partial.payload] is a slice of the frame's payload
         * bytes; on return the buffer's position is at the frame's end and its limit is restored.
         */
        fun <P : Payload> partial(
            buffer: ReadBuffer,
            context: DecodeContext,
        ): Partial<P> {
            val header = MqttFixedHeader(buffer.readUByte())
            val framingOuterLimit = buffer.limit()
            val framingLength = MqttRemainingLengthCodec.decode(buffer, context)
            if (framingLength.toInt() > buffer.remaining()) {
                throw DecodeException(
                    "PublishMessageV4.@FramedBy",
                    buffer.position(),
                    "a fully-buffered $framingLength-byte framed body",
                    "${buffer.remaining()} bytes available",
                )
            }
            MqttRemainingLengthCodec.applyBound(buffer, framingLength)
            val framingEnd = buffer.position() + framingLength.toInt()
            try {
                // fromBooleans throws MalformedPacketException for the reserved QoS 3.
                val qos = QualityOfService.fromBooleans((header.flags and 0x4) != 0, (header.flags and 0x2) != 0)
                // The length prefix is read byte by byte, high byte first, so it is big-endian
                // whatever the buffer's byte order.
                val topicNameLength = ((buffer.readUByte().toUInt() shl 8) or buffer.readUByte().toUInt()).toInt()
                val topicName = buffer.readString(topicNameLength, Charset.UTF8)
                val packetId = if (qos != QualityOfService.AT_MOST_ONCE) buffer.readUShort() else null
                // The slice is taken while the bound is in force, so it ends at the frame's end.
                val payload = buffer.slice()
                // The payload bytes are handed over undecoded, so the position skips past them.
                buffer.position(framingEnd)
                return Partial(header, topicName, packetId, payload)
            } finally {
                buffer.setLimit(framingOuterLimit)
            }
        }
    }
}
