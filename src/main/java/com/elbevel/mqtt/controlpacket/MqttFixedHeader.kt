package com.elbevel.mqtt.controlpacket

/**
 * The first byte of every control packet: the packet type in the high nibble and its flags in
 * the low nibble.
 */
data class MqttFixedHeader(val raw: UByte) {
    val packetType: Int get() = raw.toInt() shr 4
    val flags: Int get() = raw.toInt() and 0x0F
}
