/*
 * Decodes and encodes a SUBSCRIBE packet laid out as a one-byte fixed header, a Remaining Length
 * field, a two-byte packet id, and a run of subscription entries that fills the rest of the frame.
 * decode reads the header and length, narrows the buffer to the frame, and hands each entry to
 * SubscriptionEntryCodec before restoring the caller's limit. encode gives FramedEncoder a header
 * writer and a body writer, and FramedEncoder supplies the length field. peekFrameSize only
 * measures a frame in a stream, so a caller can wait for the whole packet before calling decode.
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

/**
 * `@ProtocolMessage` codec for [SubscribeRequest].
 */
object SubscribeRequestCodec {
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    fun decode(buffer: ReadBuffer, context: DecodeContext): SubscribeRequest {
        val header = MqttFixedHeader(buffer.readUByte())
        // framedBy: bound the reads to exactly the span the Remaining Length field declares.
        val __framingOuterLimit = buffer.limit()
        val __framingLength: Int = MqttRemainingLengthCodec.decode(buffer, context).toInt()
        // The whole body must already be buffered, so a declared length of 20 with only 12 bytes
        // left fails here rather than part way through an entry.
        if (__framingLength > buffer.remaining()) {
            throw DecodeException("SubscribeRequest.@FramedBy", buffer.position(), "a fully-buffered ${__framingLength.toUInt()}-byte framed body", "${buffer.remaining()} bytes available")
        }
        MqttRemainingLengthCodec.applyBound(buffer, __framingLength.toUInt())
        val __framingStart: Int = buffer.position()
        val __framingBound: Int = __framingStart + __framingLength
        try {
            val packetId: UShort = buffer.readUShort()
            val entries: List<SubscriptionEntry> = buildList {
                // The wire carries no entry count, so entries are read until the frame limit set
                // by applyBound, which is why the packet id has to be read first.
                while (buffer.position() < buffer.limit()) {
                    add(SubscriptionEntryCodec.decode(buffer, context))
                }
            }
            // Rejects a body whose reads stopped anywhere other than the declared frame end.
            if (buffer.position() != __framingBound) {
                throw DecodeException("SubscribeRequest.@FramedBy", buffer.position(), "body to consume ${__framingLength.toUInt()} bytes", "${buffer.position() - __framingStart} bytes")
            }
            return SubscribeRequest(header, packetId, entries)
        } finally {
            // Restores the outer limit even when decoding throws, so the bytes after this packet
            // stay readable.
            buffer.setLimit(__framingOuterLimit)
        }
    }

    /**
     * Entries are written back to back in list order with no count, which matches the decoder's
     * read-until-limit loop.
     */
    @Suppress("LongMethod")
    fun encode(value: SubscribeRequest, context: EncodeContext, factory: BufferFactory): ReadBuffer = FramedEncoder.encode(factory, MqttRemainingLengthCodec, context, 1, { buffer ->
        buffer.writeUByte(value.header.raw)
    }, { buffer ->
        buffer.writeUShort(value.packetId)
        value.entries.forEach { __elem ->
            SubscriptionEntryCodec.encode(buffer, __elem, context)
        }
    })

    @Suppress("ReturnCount")
    fun peekFrameSize(stream: StreamProcessor, baseOffset: Int = 0): PeekResult {
        // Frame the bytes whose length the Remaining-Length field declares.
        if (stream.available() - baseOffset < 1 + 1) return PeekResult.NeedsMoreData
        // Peeks up to 4 + 1 bytes after the fixed-header byte and reads the Remaining Length field
        // from them.
        val __framingPeek: ReadBuffer = stream.peekBuffer(baseOffset + 1, 4 + 1) ?: return PeekResult.NeedsMoreData
        // The finally frees the peek buffer's native memory on every return path when it is a
        // PlatformBuffer.
        try {
            val __framingPeekStart = __framingPeek.position()
            val __framingLength: Int = try {
                MqttRemainingLengthCodec.decode(__framingPeek, DecodeContext.Empty).toInt()
            } catch (__e: Throwable) {
                val __n = __e::class.simpleName
                // A length field cut short by the end of the peeked bytes surfaces as one of these
                // exceptions, matched by class name, and means more data is needed; any other
                // failure propagates.
                if (__n == "BufferUnderflowException" || __n == "ArrayIndexOutOfBoundsException" || __n == "IndexOutOfBoundsException") return PeekResult.NeedsMoreData
                throw __e
            }
            val __framingPrefixWidth = __framingPeek.position() - __framingPeekStart
            // For example, a one-byte length field holding 10 gives 1 + 1 + 10 = 12 bytes for the
            // whole packet.
            val __total = 1 + __framingPrefixWidth + __framingLength
            if (stream.available() - baseOffset < __total) return PeekResult.NeedsMoreData
            return PeekResult.Complete(__total)
        } finally { (__framingPeek as? PlatformBuffer)?.freeNativeMemory() }
    }

}
