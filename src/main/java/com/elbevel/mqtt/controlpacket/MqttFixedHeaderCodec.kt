/*
 * Reads and consumes the single fixed-header byte without validating it; the context goes unused.
 */
package com.elbevel.mqtt.controlpacket

import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.codec.DecodeContext

object MqttFixedHeaderCodec {
    /** Reads the one fixed-header byte. */
    fun decode(buffer: ReadBuffer, context: DecodeContext): MqttFixedHeader = MqttFixedHeader(buffer.readUByte())
}
