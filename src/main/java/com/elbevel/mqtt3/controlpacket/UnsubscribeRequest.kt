package com.elbevel.mqtt3.controlpacket

import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage
import com.elbevel.mqtt.MalformedPacketException
import com.elbevel.mqtt.controlpacket.MqttFixedHeader
import com.elbevel.mqtt.controlpacket.format.fixed.DirectionOfFlow

/**
 * UNSUBSCRIBE (Unsubscribe Request)
 *
 * Fixed header byte 1: 0xA2 (reserved flags must be 0x2 [MQTT-3.10.1-1]). Body: the 2-byte packet
 * identifier, then the [topicEntries] back to back up to the end of the frame.
 */
@ProtocolMessage
@PacketType(value = 10, wire = 0xA2u)
data class UnsubscribeRequest(
    val header: MqttFixedHeader = MqttFixedHeader(0xA2u),
    val packetId: UShort,
    val topicEntries: List<TopicFilterEntry>,
) : ControlPacketV4 {
    init {
        // Runs on every construction, decode included, so only the fixed 0b0010 flags yield an
        // instance.
        if (header.flags != 0x2) {
            throw MalformedPacketException(
                "Reserved fixed-header flags for UNSUBSCRIBE must be 0x2, got 0x${header.flags.toString(16)}",
            )
        }
    }

    override val controlPacketValue: Byte get() = 10

    /**
     * Only the client sends UNSUBSCRIBE, so the direction is CLIENT_TO_SERVER.
     */
    override val direction: DirectionOfFlow get() = DirectionOfFlow.CLIENT_TO_SERVER
}
