package com.elbevel.mqtt3.controlpacket

import com.elbevel.mqtt.controlpacket.format.fixed.DirectionOfFlow

/**
 * An MQTT 3.1.1 control packet. The interface is sealed, so [ControlPacketV4Codec.encode] must
 * name every variant.
 */
sealed interface ControlPacketV4 {
    /**
     * The control packet type, the high nibble of the fixed-header byte.
     */
    val controlPacketValue: Byte

    /**
     * Which side may send the packet.
     */
    val direction: DirectionOfFlow
}
