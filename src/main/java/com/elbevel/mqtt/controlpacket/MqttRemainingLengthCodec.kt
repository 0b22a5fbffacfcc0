package com.elbevel.mqtt.controlpacket

import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.WriteBuffer
import com.elbevel.buffer.codec.BoundingLengthCodec
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.codec.EncodeException
import com.elbevel.mqtt.MalformedPacketException

/**
 * The Remaining Length of MQTT 3.1.1 section 2.2.3: one to four bytes of seven value bits each,
 * least significant group first, the high bit set when another byte follows.
 */
object MqttRemainingLengthCodec : BoundingLengthCodec {
    private const val MAXIMUM = 268_435_455u

    override fun decode(buffer: ReadBuffer, context: DecodeContext): UInt {
        var value = 0u
        for (index in 0 until 4) {
            val byte = buffer.readUByte().toUInt()
            value = value or ((byte and 0x7Fu) shl (7 * index))
            if (byte and 0x80u == 0u) return value
        }
        // Thrown rather than an underflow, so a peek reports it instead of waiting for more bytes.
        throw MalformedPacketException("Remaining Length continues past its fourth byte")
    }

    override fun applyBound(buffer: ReadBuffer, length: UInt) {
        buffer.setLimit(buffer.position() + length.toInt())
    }

    /** Writes the shortest form of [length]. */
    override fun encode(buffer: WriteBuffer, length: UInt, context: EncodeContext) {
        if (length > MAXIMUM) throw EncodeException("RemainingLength", "$length exceeds the maximum $MAXIMUM")
        var rest = length
        do {
            val group = rest and 0x7Fu
            rest = rest shr 7
            buffer.writeUByte((if (rest > 0u) group or 0x80u else group).toUByte())
        } while (rest > 0u)
    }
}
