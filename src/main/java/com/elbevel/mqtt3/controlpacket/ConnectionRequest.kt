package com.elbevel.mqtt3.controlpacket

import com.elbevel.buffer.codec.OwnedBytesHandle
import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage
import com.elbevel.mqtt.controlpacket.MqttFixedHeader
import com.elbevel.mqtt.controlpacket.OpaquePublishPayload
import com.elbevel.mqtt.controlpacket.format.fixed.DirectionOfFlow

/**
 * CONNECT (Connection Request)
 *
 * Fixed header byte 1: 0x10. Body: protocol name, protocol level, connect flags, keep-alive and
 * client id, then the will topic, will payload, username and password, each present only when
 * its flag in [connectFlags] is set (see [ConnectionRequestCodec]).
 */
@ProtocolMessage
@PacketType(value = 1, wire = 0x10u)
data class ConnectionRequest(
    val header: MqttFixedHeader = MqttFixedHeader(0x10u),
    val protocolName: String = "MQTT",
    // Level 4 is MQTT 3.1.1.
    val protocolLevel: UByte = 4u,
    val connectFlags: ConnectV4Flags,
    val keepAlive: UShort,
    val clientId: String,
    val willTopicString: String? = null,
    val willPayloadValue: OpaquePublishPayload? = null,
    val username: String? = null,
    val passwordValue: OwnedBytesHandle? = null,
) : ControlPacketV4 {
    override val controlPacketValue: Byte get() = 1

    /**
     * Only the client sends CONNECT, so the direction is CLIENT_TO_SERVER.
     */
    override val direction: DirectionOfFlow get() = DirectionOfFlow.CLIENT_TO_SERVER
}
