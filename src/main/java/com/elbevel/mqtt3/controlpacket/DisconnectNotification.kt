package com.elbevel.mqtt3.controlpacket

import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage
import com.elbevel.mqtt.controlpacket.IDisconnectNotification
import com.elbevel.mqtt.controlpacket.MqttFixedHeader
import com.elbevel.mqtt.controlpacket.format.fixed.DirectionOfFlow

/**
 * A DISCONNECT control packet, sent in either direction.
 *
 * Header-only packet: fixed-header byte `0xE0` followed by `Remaining Length` 0.
 * Encoding (see [DisconnectNotificationCodec]) is framed by the shared
 * `MqttRemainingLengthCodec`; `controlPacketValue` is the control packet type `14`.
 */
@PacketType(
    value = 14,
    wire = 0xE0u,
)
@ProtocolMessage
data class DisconnectNotification(
    val header: MqttFixedHeader = MqttFixedHeader(0xE0u),
) : ControlPacketV4,
    IDisconnectNotification {
    /**
     * Type 14 is the high nibble of the wire byte 0xE0 (0xE0 shr 4 = 14), so the two values must
     * change together.
     */
    override val controlPacketValue: Byte get() = 14

    /**
     * Either side may send DISCONNECT, so the direction is BIDIRECTIONAL.
     */
    override val direction: DirectionOfFlow get() = DirectionOfFlow.BIDIRECTIONAL
}
