package com.elbevel.mqtt3.controlpacket

/**
 * The CONNECT flags byte. Only the bits that decide which optional fields follow in the payload
 * have getters; the others are kept in [raw] and written back unchanged.
 */
data class ConnectV4Flags(val raw: UByte) {
    /**
     * Bit 2: a will topic and a will payload follow the client id.
     */
    val willFlag: Boolean get() = (raw.toInt() and 0x04) != 0

    /**
     * Bit 6: a password follows the username.
     */
    val passwordFlag: Boolean get() = (raw.toInt() and 0x40) != 0

    /**
     * Bit 7: a username follows the will fields.
     */
    val usernameFlag: Boolean get() = (raw.toInt() and 0x80) != 0
}
