package com.elbevel.mqtt3.controlpacket

import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage
import com.elbevel.mqtt.controlpacket.IPingRequest
import com.elbevel.mqtt.controlpacket.MqttFixedHeader
import com.elbevel.mqtt.controlpacket.format.fixed.DirectionOfFlow

/**
 * A PINGREQ control packet, sent client-to-server.
 *
 * Header-only packet: fixed-header byte `0xC0` followed by `Remaining Length` 0.
 * Encoding (see [PingRequestCodec]) is framed by the **shared**
 * `MqttRemainingLengthCodec`; `controlPacketValue` is the control packet type `12`.
 */
@PacketType(
    value = 12,
    wire = 0xC0u,
)
@ProtocolMessage
data class PingRequest(
    val header: MqttFixedHeader = MqttFixedHeader(0xC0u),
) : ControlPacketV4,
    IPingRequest {
    /**
     * Type 12 is the high nibble of the wire byte 0xC0 (0xC0 shr 4 = 12), so the two values must
     * change together.
     */
    override val controlPacketValue: Byte get() = 12

    /**
     * Only the client sends PINGREQ, so the direction is CLIENT_TO_SERVER.
     */
    override val direction: DirectionOfFlow get() = DirectionOfFlow.CLIENT_TO_SERVER
}
