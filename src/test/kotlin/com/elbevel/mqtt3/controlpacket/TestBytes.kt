/*
 * Helpers shared by the tests. hex turns space-separated hex text into bytes, and bufferOf and
 * handleOf wrap bytes in a heap buffer ready for reading. encode, decode and streamOf run the
 * opaque-payload wire codec over whole frames, or feed a StreamProcessor one part at a time.
 */
package com.elbevel.mqtt3.controlpacket

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.ByteOrder
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.codec.OwnedBytesHandle
import com.elbevel.buffer.codec.ownedBytesFrom
import com.elbevel.buffer.default
import com.elbevel.buffer.stream.StreamProcessor
import com.elbevel.mqtt.controlpacket.OpaquePublishPayload

/** "10 0A 00" as bytes. */
fun hex(text: String): ByteArray = text.split(' ').filter { it.isNotEmpty() }.map { it.toInt(16).toByte() }.toByteArray()

fun bufferOf(bytes: ByteArray, order: ByteOrder = ByteOrder.BIG_ENDIAN): ReadBuffer {
    val buffer = BufferFactory.default.allocate(bytes.size, order)
    buffer.writeBytes(bytes)
    // Without this switch the position would sit at the end, and nothing would be readable.
    buffer.resetForRead()
    return buffer
}

fun handleOf(bytes: ByteArray): OwnedBytesHandle {
    val buffer = BufferFactory.default.allocate(bytes.size)
    buffer.writeBytes(bytes)
    buffer.resetForRead()
    return buffer.ownedBytesFrom()
}

fun opaque(text: String) = OpaquePublishPayload(handleOf(text.encodeToByteArray()))

fun encode(packet: ControlPacketV4): ByteArray {
    val frame = controlPacketV4OpaqueWireCodec.encode(packet, EncodeContext.Empty, BufferFactory.default)
    // Copies every remaining byte of the encoded frame into the array, in order.
    return ByteArray(frame.remaining()) { frame.readUByte().toByte() }
}

fun decode(bytes: ByteArray): ControlPacketV4 = controlPacketV4OpaqueWireCodec.decode(bufferOf(bytes), DecodeContext.Empty)

fun streamOf(vararg parts: ByteArray): StreamProcessor {
    val stream = StreamProcessor()
    // Each part becomes its own buffer, so a frame can arrive split across several appends.
    for (part in parts) stream.append(bufferOf(part))
    return stream
}
