package com.elbevel.mqtt3.controlpacket

/**
 * A SUBACK return code: the maximum QoS granted for one topic filter, or [FAILURE]. Every other
 * byte value is reserved [MQTT-3.9.3-2].
 */
enum class SubAckReturnCode(val value: UByte) {
    GRANTED_QOS_0(0x00u),
    GRANTED_QOS_1(0x01u),
    GRANTED_QOS_2(0x02u),
    FAILURE(0x80u),
}
