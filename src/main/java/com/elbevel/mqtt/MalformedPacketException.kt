package com.elbevel.mqtt

/** The bytes break the MQTT wire format, for example reserved flags or a Remaining Length too long. */
class MalformedPacketException(message: String) : RuntimeException(message)
