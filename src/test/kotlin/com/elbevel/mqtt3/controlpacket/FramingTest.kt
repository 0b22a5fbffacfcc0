/*
 * Drives the top-level frame sizer and decoder over partial streams and edge lengths.
 * peekFrameSize must report Complete with the whole frame size, or NeedsMoreData when bytes are
 * short. Remaining Length widths are checked on each side of every power of 128. A body that
 * disagrees with its declared length must fail without leaving the buffer limit narrowed.
 */
package com.elbevel.mqtt3.controlpacket

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.DecodeException
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.codec.EncodeException
import com.elbevel.buffer.codec.PeekResult
import com.elbevel.buffer.default
import com.elbevel.mqtt.MalformedPacketException
import com.elbevel.mqtt.controlpacket.MqttRemainingLengthCodec
import com.elbevel.mqtt.controlpacket.OpaquePublishPayload
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class FramingTest {
    private val codec = controlPacketV4OpaqueWireCodec

    @Test
    fun `peekFrameSize sizes whole frames and waits for a partial one`() {
        val stream = streamOf(hex("40 02 00 01"), hex("C0 00"), hex("90 03 00"))
        // Offsets 0, 4 and 6 walk the concatenated parts: PUBACK is 4 bytes and PINGREQ 2, and the
        // trailing SUBACK announces 3 body bytes while only one follows.
        assertEquals(PeekResult.Complete(4), codec.peekFrameSize(stream))
        assertEquals(PeekResult.Complete(2), codec.peekFrameSize(stream, 4))
        assertEquals(PeekResult.NeedsMoreData, codec.peekFrameSize(stream, 6))
        // A body of 200 bytes takes the two-byte Remaining Length C8 01.
        val long = encode(PublishMessageV4(topicName = "t", payload = opaque("x".repeat(197))))
        // 1 type byte + 2 prefix bytes + 200 body bytes = 203; cutting the frame to 202 bytes
        // leaves the body one byte short.
        assertEquals(PeekResult.Complete(203), codec.peekFrameSize(streamOf(long)))
        assertEquals(PeekResult.NeedsMoreData, codec.peekFrameSize(streamOf(long.copyOf(202))))
        // Four bytes with the continuation bit set, then a fifth, exceed the four-byte maximum, so
        // the prefix is malformed rather than incomplete.
        assertFailsWith<MalformedPacketException> { codec.peekFrameSize(streamOf(hex("30 80 80 80 80 01"))) }
    }

    @Test
    fun `subscription and topic filter entries are sized from their length prefix`() {
        val entry = hex("00 03 61 2F 2B 01")
        // Two length bytes, three filter bytes "a/+" and one QoS byte make 6; with only five bytes
        // the QoS byte is missing.
        assertEquals(PeekResult.Complete(6), SubscriptionEntryCodec.peekFrameSize(streamOf(entry), 0))
        assertEquals(PeekResult.NeedsMoreData, SubscriptionEntryCodec.peekFrameSize(streamOf(entry.copyOf(5)), 0))
        val filter = hex("00 03 61 2F 62")
        assertEquals(PeekResult.Complete(5), TopicFilterEntryCodec.peekFrameSize(streamOf(filter), 0))
        assertEquals(PeekResult.NeedsMoreData, TopicFilterEntryCodec.peekFrameSize(streamOf(filter.copyOf(4)), 0))
        // A single byte is not even a complete two-byte length prefix.
        assertEquals(PeekResult.NeedsMoreData, TopicFilterEntryCodec.peekFrameSize(streamOf(filter.copyOf(1)), 0))
    }

    @Test
    fun `Remaining Length takes one to four bytes, switching at each power of 128`() {
        val widths = mapOf(
            127 to "7F", 128 to "80 01",
            16_383 to "FF 7F", 16_384 to "80 80 01",
            2_097_151 to "FF FF 7F", 2_097_152 to "80 80 80 01",
        )
        for ((length, prefix) in widths) {
            // The topic "t" takes 00 01 74, so a payload of length - 3 bytes makes the QoS 0 body
            // exactly length bytes.
            val publish = PublishMessageV4(topicName = "t", payload = OpaquePublishPayload(handleOf(ByteArray(length - 3))))
            val frame = encode(publish)
            val width = hex(prefix).size
            assertContentEquals(hex(prefix), frame.copyOfRange(1, 1 + width), "length $length")
            assertEquals(PeekResult.Complete(1 + width + length), codec.peekFrameSize(streamOf(frame)))
            assertEquals(publish, decode(frame))
        }
        val scratch = BufferFactory.default.allocate(8)
        // 268,435,456 is 128 to the fourth power, one more than the largest value four prefix
        // bytes can hold.
        assertFailsWith<EncodeException> { MqttRemainingLengthCodec.encode(scratch, 268_435_456u, EncodeContext.Empty) }
    }

    @Test
    fun `a body that does not match its Remaining Length is rejected and the limit restored`() {
        assertFailsWith<DecodeException> { decode(hex("40 02 00")) }
        // A PUBACK declaring three body bytes, then a PINGREQ.
        val buffer = bufferOf(hex("40 03 00 01 00 C0 00"))
        assertFailsWith<DecodeException> { codec.decode(buffer, DecodeContext.Empty) }
        // Decode read only the two-byte packet id against a declared three, yet the limit is back
        // at 7, so the PINGREQ at offset 5 still decodes.
        assertEquals(7, buffer.limit())
        buffer.position(5)
        assertEquals(PingRequest(), codec.decode(buffer, DecodeContext.Empty))
    }
}
