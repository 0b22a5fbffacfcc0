/*
 * Models the PUBCOMP control packet as an immutable value that holds a fixed header and a 16-bit
 * packet identifier. Construction rejects any header whose flags value is not zero.
 */
package com.elbevel.mqtt3.controlpacket

import com.elbevel.buffer.codec.annotations.PacketType
import com.elbevel.buffer.codec.annotations.ProtocolMessage
import com.elbevel.mqtt.MalformedPacketException
import com.elbevel.mqtt.controlpacket.IPublishComplete
import com.elbevel.mqtt.controlpacket.MqttFixedHeader
import com.elbevel.mqtt.controlpacket.format.fixed.DirectionOfFlow

/**
 * PUBCOMP (Publish Complete)
 *
 * Fixed header byte 1: 0x70 (reserved flags must be 0). Body: the 2-byte packet identifier.
 */
@ProtocolMessage
@PacketType(value = 7, wire = 0x70u)
data class PublishComplete(
    val header: MqttFixedHeader = MqttFixedHeader(0x70u),
    val packetId: UShort,
) : ControlPacketV4,
    IPublishComplete {
    init {
        val flags = header.flags
        // Every construction path runs this check, including the decoder passing in a header read
        // from the wire; for example, flags 2 fails with "got 0x2".
        if (flags != 0) {
            val hex = flags.toString(16)
            throw MalformedPacketException("Reserved fixed-header flags for PUBCOMP must be 0x0, got 0x$hex")
        }
    }

    /**
     * Convenience form for the sending side, which always uses header byte 0x70, so the flag check
     * passes.
     */
    constructor(packetId: UShort) : this(
        MqttFixedHeader(0x70u),
        packetId,
    )

    /**
     * Widens the unsigned identifier without sign loss, so 0xFFFF maps to 65535 rather than -1.
     */
    override val packetIdentifier: Int get() = packetId.toInt()
    override val controlPacketValue: Byte get() = 7
    override val direction: DirectionOfFlow get() = DirectionOfFlow.BIDIRECTIONAL
}
