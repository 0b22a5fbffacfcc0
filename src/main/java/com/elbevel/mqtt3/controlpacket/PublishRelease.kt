package com.elbevel.mqtt3.controlpacket

import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage
import com.elbevel.mqtt.MalformedPacketException
import com.elbevel.mqtt.controlpacket.MqttFixedHeader
import com.elbevel.mqtt.controlpacket.format.fixed.DirectionOfFlow

/**
 * PUBREL (Publish Release), the second reply in the QoS 2 exchange.
 *
 * Fixed header byte 1: 0x62 (reserved flags must be 0x2 [MQTT-3.6.1-1]). Body: the 2-byte packet
 * identifier.
 */
@ProtocolMessage
@PacketType(value = 6, wire = 0x62u)
data class PublishRelease(
    val header: MqttFixedHeader = MqttFixedHeader(0x62u),
    val packetId: UShort,
) : ControlPacketV4 {
    init {
        // Unlike PUBREC and PUBCOMP, PUBREL's reserved flags are fixed at 0b0010, so a decoded
        // 0x60 is as malformed as any other value.
        if (header.flags != 0x2) {
            throw MalformedPacketException(
                "Reserved fixed-header flags for PUBREL must be 0x2, got 0x${header.flags.toString(16)}",
            )
        }
    }

    override val controlPacketValue: Byte
        get() = 6

    override val direction: DirectionOfFlow
        get() = DirectionOfFlow.BIDIRECTIONAL
}
