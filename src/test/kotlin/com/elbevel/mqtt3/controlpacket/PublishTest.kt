/*
 * Checks the PUBLISH layout at QoS 0 and QoS 1, including an empty payload, and that QoS bits 11
 * are rejected. It also covers aggregating decode: without a handler a PUBLISH throws
 * DecodeException, with one the packet is built from the handler's Partial, and non-PUBLISH
 * packets come back as decoded.
 */
package com.elbevel.mqtt3.controlpacket

import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.DecodeException
import com.elbevel.mqtt.MalformedPacketException
import com.elbevel.mqtt.controlpacket.MqttFixedHeader
import com.elbevel.mqtt.controlpacket.OpaquePublishPayload
import com.elbevel.mqtt.controlpacket.OpaquePublishPayloadCodec
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class PublishTest {
    @Test
    fun `PUBLISH carries a packet id only above QoS 0 and may have an empty payload`() {
        val atMostOnce = PublishMessageV4(topicName = "a/b", payload = opaque("hi"))
        // Remaining Length 7: the topic "a/b" with its two-byte length is 5 bytes and "hi" is 2;
        // QoS 0 carries no packet id.
        assertContentEquals(hex("30 07 00 03 61 2F 62 68 69"), encode(atMostOnce))
        assertEquals(atMostOnce, decode(encode(atMostOnce)))
        val atLeastOnce = PublishMessageV4(header = MqttFixedHeader(0x32u), topicName = "a/b", packetId = 10u, payload = opaque("hi"))
        // Header 0x32 sets QoS 1, so the id 00 0A sits between topic and payload and the length
        // grows to 9.
        assertContentEquals(hex("32 09 00 03 61 2F 62 00 0A 68 69"), encode(atLeastOnce))
        assertEquals(atLeastOnce, decode(encode(atLeastOnce)))
        val empty = PublishMessageV4<OpaquePublishPayload>(header = MqttFixedHeader(0x32u), topicName = "a/b", packetId = 11u)
        assertEquals(empty, decode(encode(empty)))
    }

    @Test
    fun `PUBLISH with both QoS bits set is malformed`() {
        // Flags 0x6 put 11 in both QoS bits, a level of 3.
        assertFailsWith<MalformedPacketException> { decode(hex("36 07 00 03 61 2F 62 00 01")) }
    }

    @Test
    fun `decodeAggregating hands PUBLISH to the handler and passes other packets through`() {
        val publish = PublishMessageV4(header = MqttFixedHeader(0x32u), topicName = "a/b", packetId = 10u, payload = opaque("hi"))
        assertFailsWith<DecodeException> {
            ControlPacketV4Codec.decodeAggregating<OpaquePublishPayload>(bufferOf(encode(publish)), DecodeContext.Empty)
        }
        // The handler receives header, topic, packet id and the still undecoded payload bytes, and
        // it decides how the payload is decoded.
        val built = ControlPacketV4Codec.decodeAggregating(bufferOf(encode(publish)), DecodeContext.Empty) { partial: PublishMessageV4Codec.Partial<OpaquePublishPayload> ->
            PublishMessageV4(partial.header, partial.topicName, partial.packetId, OpaquePublishPayloadCodec.decode(partial.payload, DecodeContext.Empty))
        }
        assertEquals(publish, built)
        val puback = PublishAcknowledgment(packetId = 7u)
        assertEquals(puback, ControlPacketV4Codec.decodeAggregating<OpaquePublishPayload>(bufferOf(encode(puback)), DecodeContext.Empty))
    }
}
