/*
 * Models the MQTT PUBACK packet: a fixed header followed by a two-byte packet identifier. The init
 * block rejects any header whose reserved flags are nonzero. Decoded instances and hand-built ones
 * both go through this constructor, so both get the same check.
 */
package com.elbevel.mqtt3.controlpacket

import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage
import com.elbevel.mqtt.MalformedPacketException
import com.elbevel.mqtt.controlpacket.IPublishAcknowledgment
import com.elbevel.mqtt.controlpacket.MqttFixedHeader
import com.elbevel.mqtt.controlpacket.format.fixed.DirectionOfFlow

@ProtocolMessage
@PacketType(value = 4, wire = 64u)
data class PublishAcknowledgment(
    // 0x40: PUBACK type with reserved flags cleared
    val header: MqttFixedHeader = MqttFixedHeader(0x40u),
    val packetId: UShort,
) : ControlPacketV4,
    IPublishAcknowledgment {
    init {
        if (header.flags != 0) {
            throw MalformedPacketException(
                "Reserved fixed-header flags for PUBACK must be 0x0, got 0x${header.flags.toString(16)}",
            )
        }
    }

    private constructor(packetId: UShort) : this(
        MqttFixedHeader(0x40u),
        packetId,
    )

    /**
     * Widens the unsigned 16-bit id to Int, so values 0 to 65535 stay non-negative.
     */
    override val packetIdentifier: Int
        get() = packetId.toInt()

    override val controlPacketValue: Byte
        get() = 4

    /**
     * PUBACK acknowledges a QoS 1 PUBLISH, which either side may send, hence BIDIRECTIONAL.
     */
    override val direction: DirectionOfFlow
        get() = DirectionOfFlow.BIDIRECTIONAL
}
