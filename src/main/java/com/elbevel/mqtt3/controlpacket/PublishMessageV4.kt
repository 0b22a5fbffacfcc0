package com.elbevel.mqtt3.controlpacket

import com.elbevel.buffer.codec.Payload
import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage
import com.elbevel.mqtt.controlpacket.MqttFixedHeader
import com.elbevel.mqtt.controlpacket.QualityOfService
import com.elbevel.mqtt.controlpacket.format.fixed.DirectionOfFlow

/**
 * PUBLISH (Publish Message)
 *
 * Fixed header byte 1: 0x3X, where the low nibble holds DUP (bit 3), QoS (bits 2-1) and RETAIN
 * (bit 0). Body: the topic name, the 2-byte packet identifier only when QoS is 1 or 2, then the
 * payload up to the end of the frame (see [PublishMessageV4Codec]).
 */
@ProtocolMessage
@PacketType(value = 3, wire = 0x30u)
data class PublishMessageV4<P : Payload>(
    // 0x30: QoS 0, no DUP, no RETAIN
    val header: MqttFixedHeader = MqttFixedHeader(0x30u),
    val topicName: String,
    val packetId: UShort? = null,
    val payload: P? = null,
) : ControlPacketV4 {
    init {
        // Both QoS bits set is reserved [MQTT-3.3.1-4]; fromBooleans throws
        // MalformedPacketException for it, so such a header never yields an instance.
        QualityOfService.fromBooleans((header.flags and 0x4) != 0, (header.flags and 0x2) != 0)
    }

    override val controlPacketValue: Byte get() = 3

    /**
     * Client and server both send PUBLISH, so the direction is BIDIRECTIONAL.
     */
    override val direction: DirectionOfFlow get() = DirectionOfFlow.BIDIRECTIONAL
}
