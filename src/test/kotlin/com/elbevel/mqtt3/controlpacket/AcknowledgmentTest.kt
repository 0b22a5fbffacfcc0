/*
 * Checks the short acknowledgement and header-only packets against exact hex frames through the
 * shared encode and decode helpers, so each assertion pins both the byte layout and the round
 * trip. Wrong reserved flags in a fixed header surface as MalformedPacketException. Bodies that
 * cannot be read, such as an unknown SUBACK return code or type nibble 15, surface as
 * DecodeException.
 */
package com.elbevel.mqtt3.controlpacket

import com.elbevel.buffer.codec.DecodeException
import com.elbevel.mqtt.MalformedPacketException
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class AcknowledgmentTest {
    @Test
    fun `PUBACK, PUBREC, PUBREL and PUBCOMP round trip and reject wrong reserved flags`() {
        val packets = listOf(
            PublishAcknowledgment(packetId = 1u) to "40 02 00 01",
            PublishReceived(packetId = 2u) to "50 02 00 02",
            PublishRelease(packetId = 3u) to "62 02 00 03",
            PublishComplete(packetId = 4u) to "70 02 00 04",
        )
        for ((packet, wire) in packets) {
            assertContentEquals(hex(wire), encode(packet))
            assertEquals(packet, decode(hex(wire)))
        }
        // Each frame changes the flag nibble of a valid one: PUBREL must carry 0x2 and the other
        // three 0x0, so 0x60 fails just as 0x41, 0x52 and 0x72 do.
        for (wrong in listOf("41 02 00 01", "52 02 00 02", "60 02 00 03", "72 02 00 04")) {
            assertFailsWith<MalformedPacketException>(wrong) { decode(hex(wrong)) }
        }
    }

    @Test
    fun `SUBACK carries granted QoS and failure codes and rejects unknown ones`() {
        val suback = SubscribeAcknowledgement(
            packetId = 5u,
            returnCodes = listOf(SubAckReturnCode.GRANTED_QOS_0, SubAckReturnCode.GRANTED_QOS_2, SubAckReturnCode.FAILURE),
        )
        // Remaining Length 5 is the two-byte packet id 00 05 plus one byte per return code: 00, 02
        // and 80.
        assertContentEquals(hex("90 05 00 05 00 02 80"), encode(suback))
        assertEquals(suback, decode(encode(suback)))
        // Remaining Length 3 frames the packet id and a single code byte 0x03, which matches no
        // SubAckReturnCode.
        assertFailsWith<DecodeException> { decode(hex("90 03 00 05 03")) }
    }

    @Test
    fun `UNSUBSCRIBE with two filters and UNSUBACK round trip`() {
        val unsubscribe = UnsubscribeRequest(packetId = 3u, topicEntries = listOf(TopicFilterEntry("a"), TopicFilterEntry("b/c")))
        // Remaining Length 0x0A = 10: two bytes of packet id, then "a" as 00 01 61 (3 bytes) and
        // "b/c" as 00 03 62 2F 63 (5 bytes).
        assertContentEquals(hex("A2 0A 00 03 00 01 61 00 03 62 2F 63"), encode(unsubscribe))
        assertEquals(unsubscribe, decode(encode(unsubscribe)))
        val unsuback = UnsubscribeAcknowledgment(packetId = 3u)
        assertContentEquals(hex("B0 02 00 03"), encode(unsuback))
        assertEquals(unsuback, decode(encode(unsuback)))
    }

    @Test
    fun `PINGREQ, PINGRESP and DISCONNECT are two bytes`() {
        for ((packet, wire) in listOf(PingRequest() to "C0 00", PingResponse() to "D0 00", DisconnectNotification() to "E0 00")) {
            assertContentEquals(hex(wire), encode(packet))
            assertEquals(packet, decode(hex(wire)))
        }
    }

    @Test
    fun `packet type 0 decodes to Reserved and type 15 is rejected`() {
        assertEquals(Reserved(), decode(hex("00 00")))
        val error = assertFailsWith<DecodeException> { decode(hex("F0 00")) }
        assertContains(error.message!!, "ControlPacketV4.discriminator")
    }
}
