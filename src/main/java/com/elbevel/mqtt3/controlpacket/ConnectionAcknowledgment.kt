package com.elbevel.mqtt3.controlpacket

import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage
import com.elbevel.mqtt.controlpacket.MqttFixedHeader
import com.elbevel.mqtt.controlpacket.format.fixed.DirectionOfFlow

/**
 * CONNACK (Connection Acknowledgment)
 *
 * Fixed header byte 1: 0x20. Body: the acknowledge flags byte (bit 0 is Session Present) and the
 * return code byte.
 */
@ProtocolMessage
@PacketType(value = 2, wire = 0x20u)
data class ConnectionAcknowledgment(
    val header: MqttFixedHeader = MqttFixedHeader(0x20u),
    val acknowledgeFlags: UByte,
    val returnCode: UByte,
) : ControlPacketV4 {
    override val controlPacketValue: Byte get() = 2

    /**
     * Only the server sends CONNACK, so the direction is SERVER_TO_CLIENT.
     */
    override val direction: DirectionOfFlow get() = DirectionOfFlow.SERVER_TO_CLIENT

    object VariableHeader {
        /**
         * The CONNACK return codes. [returnCode] stays a raw byte so that values 6..255, which
         * the specification reserves, still decode; [RESERVED] stands for them.
         */
        enum class ReturnCode(val value: UByte) {
            CONNECTION_ACCEPTED(0u),
            CONNECTION_REFUSED_UNACCEPTABLE_PROTOCOL_VERSION(1u),
            CONNECTION_REFUSED_IDENTIFIER_REJECTED(2u),
            CONNECTION_REFUSED_SERVER_UNAVAILABLE(3u),
            CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD(4u),
            CONNECTION_REFUSED_NOT_AUTHORIZED(5u),
            RESERVED(6u),
        }
    }
}
