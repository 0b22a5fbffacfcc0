/*
 * Covers SUBSCRIBE encoding, the pairing of topic filters with QoS levels, QoS range checks and
 * topic filter wildcard rules. A bad filter throws ProtocolError when it is read or built. QoS 3
 * throws MalformedPacketException when maximumQos is read.
 */
package com.elbevel.mqtt3.controlpacket

import com.elbevel.mqtt.MalformedPacketException
import com.elbevel.mqtt.ProtocolError
import com.elbevel.mqtt.controlpacket.QualityOfService
import com.elbevel.mqtt.controlpacket.TopicFilter
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class SubscribeTest {
    @Test
    fun `SUBSCRIBE with two entries encodes UTF-8 byte lengths and reads back filter and QoS`() {
        val subscribe = SubscribeRequest(packetId = 1u, entries = listOf(SubscriptionEntry("a/+", 1u), SubscriptionEntry("é/#", 2u)))
        // "é" encodes as the two UTF-8 bytes C3 A9, so its filter length is 4 for three
        // characters. 0x0F = 15 is two id bytes plus entries of 6 and 7 bytes.
        val wire = hex("82 0F 00 01 00 03 61 2F 2B 01 00 04 C3 A9 2F 23 02")
        assertContentEquals(wire, encode(subscribe))
        val decoded = decode(wire) as SubscribeRequest
        assertEquals(subscribe, decoded)
        assertEquals(TopicFilter("é/#"), decoded.entries[1].topicFilter)
        assertEquals(QualityOfService.EXACTLY_ONCE, decoded.entries[1].maximumQos)
        // A multi-level # followed by another level is invalid, and the error appears only when
        // topicFilter is read.
        assertFailsWith<ProtocolError> { SubscriptionEntry("a/#/b", 0u).topicFilter }
    }

    @Test
    fun `Subscription pairs topics with QoS by index and rejects lists of different sizes`() {
        assertEquals(
            setOf(Subscription(TopicFilter("a"), QualityOfService.AT_MOST_ONCE), Subscription(TopicFilter("b/+"), QualityOfService.EXACTLY_ONCE)),
            Subscription.fromOrThrow(listOf("a", "b/+"), listOf(QualityOfService.AT_MOST_ONCE, QualityOfService.EXACTLY_ONCE)),
        )
        assertEquals(
            setOf(Subscription(TopicFilter("a"), QualityOfService.AT_LEAST_ONCE)),
            Subscription.from(listOf(TopicFilter("a")), listOf(QualityOfService.AT_LEAST_ONCE)),
        )
        // Lists of different sizes throw ProtocolError from both from and fromOrThrow.
        assertFailsWith<ProtocolError> { Subscription.from(listOf(TopicFilter("a")), emptyList()) }
        assertFailsWith<ProtocolError> { Subscription.fromOrThrow(listOf("a", "b"), listOf(QualityOfService.AT_MOST_ONCE)) }
    }

    @Test
    fun `QoS comes from its two bits and QoS 3 is malformed`() {
        val levels = listOf(QualityOfService.AT_MOST_ONCE, QualityOfService.AT_LEAST_ONCE, QualityOfService.EXACTLY_ONCE)
        assertEquals(levels, (0..2).map { SubscriptionEntry("a", it.toUByte()).maximumQos })
        assertFailsWith<MalformedPacketException> { SubscriptionEntry("a", 3u).maximumQos }
    }

    @Test
    fun `topic filters allow wildcards only as whole levels, and # only last`() {
        for (valid in listOf("#", "a/+/b", "+/#")) {
            assertEquals(valid, TopicFilter.fromOrThrow(valid).filter)
        }
        // The empty string, a null character and wildcards sharing a level with other characters
        // are all rejected.
        for (invalid in listOf("", "a\u0000b", "a#", "a/#/b", "a/b+")) {
            assertFailsWith<ProtocolError>(invalid) { TopicFilter.fromOrThrow(invalid) }
        }
    }
}
