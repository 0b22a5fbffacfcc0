/*
 * Reads and writes a TopicFilterEntry as its filter string in UTF-8, preceded by a two-byte
 * big-endian count of the string's bytes. decode reads the count and then exactly that many bytes.
 * encode cannot know the byte count before writing, so it leaves a two-byte gap, writes the
 * string, measures it and fills the gap afterwards; wireSize reports BackPatch to match.
 * peekFrameSize reads only the prefix from a stream, without consuming anything, to learn the
 * entry's full size, and reports NeedsMoreData until every byte of it has arrived.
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

object TopicFilterEntryCodec : Codec<TopicFilterEntry> {
    override fun decode(buffer: ReadBuffer, context: DecodeContext): TopicFilterEntry {
        // Big-endian two-byte length prefix
        val filterPrefixB0 = buffer.readUByte().toUInt()
        val filterPrefixB1 = buffer.readUByte().toUInt()
        // The first byte is the high byte, so bytes 0x01 0x02 give a length of 258.
        val filterPrefix = (filterPrefixB0 shl 8) or filterPrefixB1
        if (filterPrefix > Int.MAX_VALUE.toUInt()) {
            throw DecodeException(
                    "TopicFilterEntry.filter",
                    -1,
                    "length prefix <= \${Int.MAX_VALUE}",
                    filterPrefix.toString(),
            )
        }
        val __filterLength = filterPrefix.toInt()
        // The length counts bytes, not characters, so a filter with multi-byte characters holds
        // fewer characters than the prefix value.
        val filter = buffer.readString(__filterLength, Charset.UTF8)
        return TopicFilterEntry(
                filter = filter,
        )
    }

    override fun encode(buffer: WriteBuffer, value: TopicFilterEntry, context: EncodeContext) {
        // Reserve the two-byte prefix and patch it once the string length is known
        val filterSizePosition = buffer.position()
        // Skips past the two prefix bytes and leaves them unwritten for now; the real length goes
        // there once the string has been written.
        buffer.position(filterSizePosition + 2)
        val filterBodyStart = buffer.position()
        buffer.writeString(value.filter, Charset.UTF8)
        val filterEndPosition = buffer.position()
        // The size comes from buffer positions, so it is the UTF-8 byte count: "é" counts as 2.
        val filterSize = filterEndPosition - filterBodyStart
        // Two bytes cannot hold more than 65535, so any larger length would be cut off when it is
        // split into bytes below.
        if (filterSize > 65535) {
            throw EncodeException(
                    "TopicFilterEntry.filter",
                    "UTF-8 byte length $filterSize exceeds @LengthPrefixed(LengthPrefix.Short) max 65535",
            )
        }
        // Rewinds to the gap and writes the length high byte first, so a length of 300 becomes
        // 0x01 0x2C.
        buffer.position(filterSizePosition)
        val filterPrefix = filterSize.toUInt()
        buffer.writeUByte(((filterPrefix shr 8) and 0xFFu).toUByte())
        buffer.writeUByte((filterPrefix and 0xFFu).toUByte())
        // Moves back to the end of the string so that later writes go after the entry and do not
        // overwrite it.
        buffer.position(filterEndPosition)
    }

    override fun wireSize(value: TopicFilterEntry, context: EncodeContext): WireSize = WireSize.BackPatch

    fun peekFrameSize(stream: StreamProcessor, baseOffset: Int): PeekResult {
        var __offset = 0
        // Offsets are relative to baseOffset, and at least two bytes must be present before the
        // prefix can be read.
        if (stream.available() - baseOffset < __offset + 2) return PeekResult.NeedsMoreData
        val filterPrefixB0 = stream.peekByte(baseOffset + __offset).toInt() and 0xff
        val filterPrefixB1 = stream.peekByte(baseOffset + __offset + 1).toInt() and 0xff
        val filterPrefix = (filterPrefixB0 shl 8 or filterPrefixB1).toUInt()
        if (filterPrefix > (Int.MAX_VALUE - __offset - 2).toUInt()) {
            throw DecodeException(
                    "TopicFilterEntry.filter",
                    baseOffset + __offset,
                    "__offset + 2 + length prefix <= \${Int.MAX_VALUE}",
                    (__offset + 2 + filterPrefix.toInt()).toString(),
            )
        }
        // The frame is the two prefix bytes plus the body, so a prefix of 5 gives Complete(7).
        __offset += 2 + filterPrefix.toInt()
        if (stream.available() - baseOffset < __offset) return PeekResult.NeedsMoreData
        return PeekResult.Complete(__offset)
    }
}
