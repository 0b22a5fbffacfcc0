package com.elbevel.mqtt3.controlpacket

import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage
import com.elbevel.mqtt.MalformedPacketException
import com.elbevel.mqtt.controlpacket.MqttFixedHeader
import com.elbevel.mqtt.controlpacket.format.fixed.DirectionOfFlow

/**
 * SUBACK (Subscribe Acknowledgement)
 *
 * Fixed header byte 1: 0x90 (reserved flags must be 0). Body: the 2-byte packet identifier, then
 * one return code byte per topic filter of the SUBSCRIBE being acknowledged, in the same order.
 */
@ProtocolMessage
@PacketType(value = 9, wire = 0x90u)
data class SubscribeAcknowledgement(
    val header: MqttFixedHeader = MqttFixedHeader(0x90u),
    val packetId: UShort,
    val returnCodes: List<SubAckReturnCode>,
) : ControlPacketV4 {
    init {
        // Runs on every construction, decode included, so a header with nonzero reserved flags
        // never yields an instance.
        if (header.flags != 0) {
            throw MalformedPacketException(
                "Reserved fixed-header flags for SUBACK must be 0x0, got 0x${header.flags.toString(16)}",
            )
        }
    }

    override val controlPacketValue: Byte get() = 9

    /**
     * Only the server sends SUBACK, so the direction is SERVER_TO_CLIENT.
     */
    override val direction: DirectionOfFlow get() = DirectionOfFlow.SERVER_TO_CLIENT
}
