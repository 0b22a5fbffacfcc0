/*
 * Holds an UNSUBACK packet, which is its fixed header and the packet id it acknowledges. The
 * header defaults to 0xB0. The class reports type 11 and server-to-client flow, and it exposes the
 * id as an Int. It refuses to be built with nonzero reserved flags.
 */
package com.elbevel.mqtt3.controlpacket

import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage
import com.elbevel.mqtt.MalformedPacketException
import com.elbevel.mqtt.controlpacket.IUnsubscribeAcknowledgment
import com.elbevel.mqtt.controlpacket.MqttFixedHeader
import com.elbevel.mqtt.controlpacket.format.fixed.DirectionOfFlow

@PacketType(value = 11, wire = 0xB0u)
@ProtocolMessage
data class UnsubscribeAcknowledgment(
    val header: MqttFixedHeader = MqttFixedHeader(0xB0u),
    val packetId: UShort,
) : ControlPacketV4, IUnsubscribeAcknowledgment {
    /**
     * Builds the packet from an id alone and always uses the 0xB0 header.
     */
    constructor(packetId: UShort) : this(
        MqttFixedHeader(0xB0u),
        packetId,
    )

    override val packetIdentifier: Int get() = packetId.toInt()

    override val controlPacketValue: Byte get() = 11

    override val direction: DirectionOfFlow get() = DirectionOfFlow.SERVER_TO_CLIENT

    init {
        // This check runs for both constructors, so a decoded header whose low four bits are set,
        // such as 0xB2, fails as soon as the packet is built.
        if (header.flags != 0) {
            throw MalformedPacketException(
                "Reserved fixed-header flags for UNSUBACK must be 0x0, got 0x${header.flags.toString(16)}",
            )
        }
    }
}
