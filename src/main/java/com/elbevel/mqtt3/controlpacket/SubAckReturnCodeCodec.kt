/*
 * Maps each SUBACK return code to and from one wire byte. Decode scans the enum entries for a
 * matching value and otherwise throws a DecodeException that gives the byte offset and the byte in
 * hex. Encode writes the entry's value, and wireSize reports WireSize.BackPatch rather than a
 * fixed size.
 */
package com.elbevel.mqtt3.controlpacket

import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.WriteBuffer
import com.elbevel.buffer.codec.Codec
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.DecodeException
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.codec.WireSize

/**
 * Codec for [SubAckReturnCode]: one byte each way.
 */
object SubAckReturnCodeCodec : Codec<SubAckReturnCode> {
    override fun decode(buffer: ReadBuffer, context: DecodeContext): SubAckReturnCode {
        // Taken before the read so the error points at the offending byte itself.
        val position = buffer.position()
        val byte = buffer.readUByte()
        // A linear search over the four entries; for example, byte 0x03 matches none, so the
        // exception reports actual "0x03".
        return SubAckReturnCode.entries.firstOrNull { it.value == byte }
            ?: throw DecodeException(
                field = "SubAckReturnCode",
                byteOffset = position,
                expected = "one of 0x00, 0x01, 0x02, 0x80",
                actual = "0x${byte.toInt().toString(16).padStart(2, '0')}",
            )
    }

    override fun encode(buffer: WriteBuffer, value: SubAckReturnCode, context: EncodeContext) {
        buffer.writeUByte(value.value)
    }

    override fun wireSize(value: SubAckReturnCode, context: EncodeContext): WireSize = WireSize.BackPatch
}
