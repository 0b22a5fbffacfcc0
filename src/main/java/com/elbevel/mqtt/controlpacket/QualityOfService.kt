/*
 * Maps the two QoS bits to a level; the entries are declared so that each ordinal equals its QoS
 * number.
 */
package com.elbevel.mqtt.controlpacket

import com.elbevel.mqtt.MalformedPacketException

enum class QualityOfService {
    AT_MOST_ONCE,
    AT_LEAST_ONCE,
    EXACTLY_ONCE,
    ;

    companion object {
        /** QoS from its two bits; both set (QoS 3) is malformed. */
        fun fromBooleans(bit1: Boolean, bit0: Boolean): QualityOfService =
            when {
                bit1 && bit0 -> throw MalformedPacketException("QoS 3 is reserved and must not be used")
                // Only the high bit set, binary 10, is QoS 2.
                bit1 -> EXACTLY_ONCE
                bit0 -> AT_LEAST_ONCE
                else -> AT_MOST_ONCE
            }
    }
}
