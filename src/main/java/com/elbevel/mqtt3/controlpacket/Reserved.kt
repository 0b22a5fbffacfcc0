package com.elbevel.mqtt3.controlpacket

import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage
import com.elbevel.mqtt.controlpacket.MqttFixedHeader
import com.elbevel.mqtt.controlpacket.format.fixed.DirectionOfFlow

/**
 * Packet type 0, which MQTT 3.1.1 reserves and forbids on the wire.
 *
 * Header-only packet: fixed-header byte `0x00` followed by `Remaining Length` 0. It is modelled so
 * that every type nibble 0..14 decodes to a value the caller can reject.
 */
@PacketType(
    value = 0,
    wire = 0x00u,
)
@ProtocolMessage
data class Reserved(
    val header: MqttFixedHeader = MqttFixedHeader(0x00u),
) : ControlPacketV4 {
    override val controlPacketValue: Byte get() = 0

    /**
     * Neither side may send type 0, so the direction is FORBIDDEN.
     */
    override val direction: DirectionOfFlow get() = DirectionOfFlow.FORBIDDEN
}
