package com.elbevel.mqtt3.controlpacket

import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage
import com.elbevel.mqtt.MalformedPacketException
import com.elbevel.mqtt.controlpacket.MqttFixedHeader
import com.elbevel.mqtt.controlpacket.format.fixed.DirectionOfFlow

/**
 * PUBREC (Publish Received), the first reply in the QoS 2 exchange.
 *
 * Fixed header byte 1: 0x50 (reserved flags must be 0). Body: the 2-byte packet identifier.
 */
@ProtocolMessage
@PacketType(value = 5, wire = 0x50u)
data class PublishReceived(
    val header: MqttFixedHeader = MqttFixedHeader(0x50u),
    val packetId: UShort,
) : ControlPacketV4 {
    init {
        // Runs on every construction, decode included, so a header with nonzero reserved flags
        // never yields an instance.
        if (header.flags != 0) {
            throw MalformedPacketException(
                "Reserved fixed-header flags for PUBREC must be 0x0, got 0x${header.flags.toString(16)}",
            )
        }
    }

    override val controlPacketValue: Byte
        get() = 5

    override val direction: DirectionOfFlow
        get() = DirectionOfFlow.BIDIRECTIONAL
}
