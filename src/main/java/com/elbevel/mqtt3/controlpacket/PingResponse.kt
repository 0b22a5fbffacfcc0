/*
 * Models the MQTT PINGRESP packet, which is only a one-byte fixed header with no body. The
 * annotations pair packet type 13 with its wire byte 208, which is 13 shifted left by four bits.
 */
package com.elbevel.mqtt3.controlpacket

import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage
import com.elbevel.mqtt.controlpacket.IPingResponse
import com.elbevel.mqtt.controlpacket.MqttFixedHeader
import com.elbevel.mqtt.controlpacket.format.fixed.DirectionOfFlow

@ProtocolMessage
@PacketType(value = 13, wire = 208u)
data class PingResponse(
    // 0xD0: PINGRESP type with reserved flags cleared
    val header: MqttFixedHeader = MqttFixedHeader(0xD0u),
) : ControlPacketV4,
    IPingResponse {
    override val controlPacketValue: Byte
        get() = 13

    /**
     * The server sends PINGRESP in answer to a client's PINGREQ, so this packet only flows toward
     * the client.
     */
    override val direction: DirectionOfFlow
        get() = DirectionOfFlow.SERVER_TO_CLIENT
}
