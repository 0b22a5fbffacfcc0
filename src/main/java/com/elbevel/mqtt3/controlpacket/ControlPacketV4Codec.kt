package com.elbevel.mqtt3.controlpacket

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.PlatformBuffer
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.codec.Codec
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.DecodeException
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.codec.Payload
import com.elbevel.buffer.codec.PeekResult
import com.elbevel.buffer.stream.StreamProcessor
import com.elbevel.mqtt.controlpacket.MqttFixedHeaderCodec
import com.elbevel.mqtt.controlpacket.MqttRemainingLengthCodec

/**
 * Top-level wire envelope for the MQTT 3.1.1 control-packet family.
 *
 * Dispatches on the packet type of the fixed-header byte at the current
 * buffer position. Routes to the 15 per-packet codecs.
 *
 * - [decode] — top-level dispatcher
 * - [encode] — symmetric dispatch by instance type
 * - [peekFrameSize] — stream-driven framing. Decodes the remaining-length
 *   field with [MqttRemainingLengthCodec] to compute total frame bytes
 *   (fixed header + remaining length + variable header + payload).
 *
 * The companion adds `decodeAggregating`, which hands PUBLISH packets to a
 * caller-supplied handler.
 */
class ControlPacketV4Codec<P : Payload>(
    private val payloadCodec: Codec<P>,
) {
    /**
     * PUBLISH is the only variant that needs the payload codec, so its codec is built once per
     * instance; every other packet uses a shared codec object.
     */
    private val publishMessageV4Codec: PublishMessageV4Codec<P> = PublishMessageV4Codec(payloadCodec)

    fun decode(
        buffer: ReadBuffer,
        context: DecodeContext,
    ): ControlPacketV4 {
        // Each per-packet codec reads its own fixed header, so the position must be rewound to
        // this byte after the type is read.
        val discriminatorPosition = buffer.position()
        // Peek the fixed-header byte without advancing the position.
        val discriminator = MqttFixedHeaderCodec.decode(buffer, context)
        buffer.position(discriminatorPosition)
        // Any packet type outside 0..14 throws, reporting the offset of the fixed-header byte.
        return when (discriminator.packetType) {
            0 -> ReservedCodec.decode(buffer, context)
            1 -> ConnectionRequestCodec.decode(buffer, context)
            2 -> ConnectionAcknowledgmentCodec.decode(buffer, context)
            3 -> publishMessageV4Codec.decode(buffer, context)
            4 -> PublishAcknowledgmentCodec.decode(buffer, context)
            5 -> PublishReceivedCodec.decode(buffer, context)
            6 -> PublishReleaseCodec.decode(buffer, context)
            7 -> PublishCompleteCodec.decode(buffer, context)
            8 -> SubscribeRequestCodec.decode(buffer, context)
            9 -> SubscribeAcknowledgementCodec.decode(buffer, context)
            10 -> UnsubscribeRequestCodec.decode(buffer, context)
            11 -> UnsubscribeAcknowledgmentCodec.decode(buffer, context)
            12 -> PingRequestCodec.decode(buffer, context)
            13 -> PingResponseCodec.decode(buffer, context)
            14 -> DisconnectNotificationCodec.decode(buffer, context)
            else ->
                throw DecodeException(
                    field = "ControlPacketV4.discriminator",
                    byteOffset = discriminatorPosition,
                    expected = "one of {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14}",
                    actual = discriminator.packetType.toString(),
                )
        }
    }

    /**
     * The when has no else branch, so every ControlPacketV4 variant must have a branch here or
     * this stops compiling.
     */
    fun encode(
        value: ControlPacketV4,
        context: EncodeContext,
        factory: BufferFactory,
    ): ReadBuffer =
        when (value) {
            is Reserved -> ReservedCodec.encode(value, context, factory)
            is ConnectionRequest -> ConnectionRequestCodec.encode(value, context, factory)
            is ConnectionAcknowledgment -> ConnectionAcknowledgmentCodec.encode(value, context, factory)
            is PublishMessageV4<*> -> publishMessageV4Codec.encode(value as PublishMessageV4<P>, context, factory)
            is PublishAcknowledgment -> PublishAcknowledgmentCodec.encode(value, context, factory)
            is PublishReceived -> PublishReceivedCodec.encode(value, context, factory)
            is PublishRelease -> PublishReleaseCodec.encode(value, context, factory)
            is PublishComplete -> PublishCompleteCodec.encode(value, context, factory)
            is SubscribeRequest -> SubscribeRequestCodec.encode(value, context, factory)
            is SubscribeAcknowledgement -> SubscribeAcknowledgementCodec.encode(value, context, factory)
            is UnsubscribeRequest -> UnsubscribeRequestCodec.encode(value, context, factory)
            is UnsubscribeAcknowledgment -> UnsubscribeAcknowledgmentCodec.encode(value, context, factory)
            is PingRequest -> PingRequestCodec.encode(value, context, factory)
            is PingResponse -> PingResponseCodec.encode(value, context, factory)
            is DisconnectNotification -> DisconnectNotificationCodec.encode(value, context, factory)
        }

    /**
     * Peek the byte size of the next complete frame at [baseOffset] bytes
     * into the stream. Returns [PeekResult.NeedsMoreData] if there aren't
     * enough bytes yet, or [PeekResult.Complete] with the exact frame
     * length once the whole frame is available.
     *
     *  - When fewer than 2 bytes are available the framing can't be
     *    determined yet (need fixed-header + at least 1 remaining-length
     *    byte).
     *  - The remaining-length field is read from a 5-byte peek starting
     *    at `baseOffset + 1`; if that view isn't available, or the field
     *    runs past it, the result is [PeekResult.NeedsMoreData].
     *
     * The frame is observed but not consumed; callers call this again
     * after more data has been appended to the stream.
     */
    fun peekFrameSize(
        stream: StreamProcessor,
        baseOffset: Int = 0,
    ): PeekResult {
        // At least one fixed-header byte and one remaining-length byte are needed before the frame
        // size can be known.
        if (stream.available() - baseOffset < 2) return PeekResult.NeedsMoreData
        // Peek the bytes following the fixed-header byte. If `peekBuffer`
        // returns null the view isn't available yet.
        val framingPeek = stream.peekBuffer(offset = baseOffset + 1, length = 5) ?: return PeekResult.NeedsMoreData
        // Both values are assigned inside the try so they are only used once decoding has
        // succeeded.
        val framingLength: Int
        val framingPrefixWidth: Int
        // The finally block also runs on the early NeedsMoreData return, so the peeked view is
        // freed on every exit.
        try {
            val framingPeekStart = framingPeek.position()
            framingLength =
                try {
                    // The 5-byte peek covers every width of the remaining-length field. A short
                    // view underflows here and is treated as incomplete rather than malformed.
                    MqttRemainingLengthCodec.decode(framingPeek, DecodeContext.Empty).toInt()
                } catch (e: Throwable) {
                    // Underflow surfaces as different exception types per
                    // platform; match by type name so common code stays
                    // platform-neutral.
                    when (e::class.simpleName) {
                        "BufferUnderflowException",
                        "ArrayIndexOutOfBoundsException",
                        "IndexOutOfBoundsException",
                        -> return PeekResult.NeedsMoreData
                    }
                    // Errors other than underflow are rethrown, so a malformed length fails here
                    // instead of waiting forever for more data.
                    throw e
                }
            // The prefix width is the number of length bytes actually consumed, taken from how far
            // the peek position moved.
            framingPrefixWidth = framingPeek.position() - framingPeekStart
        } finally {
            // Release native memory behind the peeked view.
            (framingPeek as? PlatformBuffer)?.freeNativeMemory()
        }
        // Example: a remaining length of 200 is encoded in two bytes (0xC8 0x01), so total = 1 + 2
        // + 200 = 203.
        val total = 1 + framingPrefixWidth + framingLength
        // Nothing is consumed. A frame that is only partly buffered returns NeedsMoreData until
        // all `total` bytes are available.
        return if (stream.available() - baseOffset >= total) PeekResult.Complete(total) else PeekResult.NeedsMoreData
    }

    /**
     * This is a companion function because the aggregating path hands PUBLISH to the caller and
     * needs no payload codec instance.
     */
    companion object {
        /**
         * Drain-and-aggregate variant of [decode]. Routes standalone
         * variants directly; hands the partially decoded `PublishMessageV4`
         * to [onPublishMessageV4], which by default throws
         * [DecodeException] for field
         * `"ControlPacketV4.PublishMessageV4.handler"`.
         *
         * The type parameter is per call (the `<P : Payload>` is on the
         * companion function, not a class-level type param).
         */
        fun <P : Payload> decodeAggregating(
            buffer: ReadBuffer,
            context: DecodeContext,
            onPublishMessageV4: (PublishMessageV4Codec.Partial<P>) -> PublishMessageV4<P> = {
                throw DecodeException(
                    field = "ControlPacketV4.PublishMessageV4.handler",
                    byteOffset = -1,
                    expected = "consumer-supplied PublishMessageV4 handler",
                    actual = "no handler supplied",
                )
            },
        ): ControlPacketV4 {
            // Same peek-and-rewind as [decode], so each per-packet codec starts at its
            // fixed-header byte.
            val discriminatorPosition = buffer.position()
            val discriminator = MqttFixedHeaderCodec.decode(buffer, context)
            buffer.position(discriminatorPosition)
            // Dispatch matches [decode] except for type 3; any value outside 0..14 throws.
            return when (discriminator.packetType) {
                0 -> ReservedCodec.decode(buffer, context)
                1 -> ConnectionRequestCodec.decode(buffer, context)
                2 -> ConnectionAcknowledgmentCodec.decode(buffer, context)
                // The default handler throws, so a PUBLISH fails here unless the caller supplies
                // [onPublishMessageV4].
                3 -> onPublishMessageV4(PublishMessageV4Codec.partial(buffer, context))
                4 -> PublishAcknowledgmentCodec.decode(buffer, context)
                5 -> PublishReceivedCodec.decode(buffer, context)
                6 -> PublishReleaseCodec.decode(buffer, context)
                7 -> PublishCompleteCodec.decode(buffer, context)
                8 -> SubscribeRequestCodec.decode(buffer, context)
                9 -> SubscribeAcknowledgementCodec.decode(buffer, context)
                10 -> UnsubscribeRequestCodec.decode(buffer, context)
                11 -> UnsubscribeAcknowledgmentCodec.decode(buffer, context)
                12 -> PingRequestCodec.decode(buffer, context)
                13 -> PingResponseCodec.decode(buffer, context)
                14 -> DisconnectNotificationCodec.decode(buffer, context)
                else ->
                    throw DecodeException(
                        field = "ControlPacketV4.discriminator",
                        byteOffset = discriminatorPosition,
                        expected = "one of {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14}",
                        actual = discriminator.packetType.toString(),
                    )
            }
        }
    }
}
