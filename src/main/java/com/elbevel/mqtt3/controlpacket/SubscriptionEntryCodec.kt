/*
 * Reads and writes one subscription entry as a two-byte big-endian length, that many UTF-8 bytes
 * of topic filter, then one QoS byte. decode consumes exactly those bytes. encode reserves the
 * length slot and back-patches it once the string's byte count is known, and wireSize reports
 * BackPatch to match. peekFrameSize measures the same layout in a stream from baseOffset without
 * decoding it.
 */
package com.elbevel.mqtt3.controlpacket

import com.elbevel.buffer.Charset
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.WriteBuffer
import com.elbevel.buffer.codec.Codec
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.DecodeException
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.codec.EncodeException
import com.elbevel.buffer.codec.PeekResult
import com.elbevel.buffer.codec.WireSize
import com.elbevel.buffer.stream.StreamProcessor

/**
 * `@ProtocolMessage` codec for [SubscriptionEntry].
 *
 * Lengths are `@LengthPrefixed` so the framework derives their size/encode/decode and the byte-accurate wire size.
 */
object SubscriptionEntryCodec : Codec<SubscriptionEntry> {
    /**
     * For example, the bytes 00 03 'a' '/' 'b' 01 decode to filter "a/b" and qos 1, and the
     * position moves six bytes on.
     */
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    override fun decode(buffer: ReadBuffer, context: DecodeContext): SubscriptionEntry {
        // @LengthPrefixed(Short) — 2-byte unsigned big-endian length prefix
        val filterPrefixB0 = buffer.readUByte().toUInt()
        val filterPrefixB1 = buffer.readUByte().toUInt()
        // The high byte comes first, so prefix bytes 01 02 give a length of 258.
        val filterPrefix = (filterPrefixB0 shl 8) or filterPrefixB1
        if (filterPrefix > Int.MAX_VALUE.toUInt()) {
            throw DecodeException("SubscriptionEntry.filter", -1, "length prefix <= \${Int.MAX_VALUE}", filterPrefix.toString())
        }
        val filterLength = filterPrefix.toInt()
        // The length counts UTF-8 bytes, not characters.
        val filter: String = buffer.readString(filterLength, Charset.UTF8)
        val qos: UByte = buffer.readUByte()
        return SubscriptionEntry(filter, qos)
    }

    @Suppress("LongMethod")
    override fun encode(buffer: WriteBuffer, value: SubscriptionEntry, context: EncodeContext) {
        // @LengthPrefixed(Short) — 2-byte unsigned big-endian length prefix
        // value string; write placeholder and back-patch
        val filterSizePosition = buffer.position()
        buffer.position(filterSizePosition + 2)
        val filterBodyStart = buffer.position()
        buffer.writeString(value.filter, Charset.UTF8)
        val filterEndPosition = buffer.position()
        val filterByteCount = filterEndPosition - filterBodyStart
        // A two-byte prefix cannot express more than 65535. This check runs after the string is
        // written, so a throw leaves those string bytes in the buffer.
        if (filterByteCount > 65535) {
            throw EncodeException("SubscriptionEntry.filter", "UTF-8 byte length ${filterByteCount} exceeds @LengthPrefixed(LengthPrefix.Short) max 65535")
        }
        buffer.position(filterSizePosition)
        val filterPrefix = filterByteCount.toUInt()
        buffer.writeUByte(((filterPrefix shr 8) and 0xFFu).toUByte())
        buffer.writeUByte((filterPrefix and 0xFFu).toUByte())
        // Returns to the string's end so that the QoS byte follows the filter rather than
        // overwriting it.
        buffer.position(filterEndPosition)
        buffer.writeUByte(value.qos)
    }

    override fun wireSize(value: SubscriptionEntry, context: EncodeContext): WireSize = WireSize.BackPatch

    /**
     * For example, a prefix of 00 03 gives 2 + 3 + 1 = 6, and Complete(6) is returned only once
     * six bytes past baseOffset are available.
     */
    @Suppress("ReturnCount")
    fun peekFrameSize(stream: StreamProcessor, baseOffset: Int): PeekResult {
        var __offset = 0
        run {
            if (stream.available() - baseOffset < __offset + 2) return PeekResult.NeedsMoreData
            val filterPrefixB0 = (stream.peekByte(baseOffset + __offset)).toInt().and(0xFF)
            val filterPrefixB1 = (stream.peekByte(baseOffset + __offset + 1)).toInt().and(0xFF)
            val filterPrefix = ((filterPrefixB0 shl 8) or filterPrefixB1).toUInt()
            if (filterPrefix > (Int.MAX_VALUE - __offset - 2).toUInt()) {
                throw DecodeException("SubscriptionEntry.filter", baseOffset + __offset, "__offset + 2 + length prefix <= \${Int.MAX_VALUE}", (__offset + 2 + filterPrefix.toInt()).toString())
            }
            // __offset now points at the QoS byte.
            __offset += 2 + filterPrefix.toInt()
        }
        run {
            if (stream.available() - baseOffset < __offset + 1) return PeekResult.NeedsMoreData
            __offset += 1
        }
        if (stream.available() - baseOffset < __offset) return PeekResult.NeedsMoreData
        return PeekResult.Complete(__offset)
    }
}
