package com.elbevel.mqtt.controlpacket.format.fixed

/** Who may send a control packet; the reserved packet type 0 may not be sent at all. */
enum class DirectionOfFlow {
    FORBIDDEN,
    CLIENT_TO_SERVER,
    SERVER_TO_CLIENT,
    BIDIRECTIONAL,
}
