// Stand-in for the com.elbevel.buffer library: the codec framework members this project calls.
package com.elbevel.buffer.codec

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.ByteOrder
import com.elbevel.buffer.HeapBuffer
import com.elbevel.buffer.PlatformBuffer
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.WriteBuffer
import java.nio.ByteBuffer

/** Marker for an application payload that a codec reads and writes. */
interface Payload

interface Codec<T> {
    fun decode(buffer: ReadBuffer, context: DecodeContext): T
    fun encode(buffer: WriteBuffer, value: T, context: EncodeContext)
    fun wireSize(value: T, context: EncodeContext): WireSize
}

sealed interface WireSize {
    /** The size is known only once written: the writer reserves a length slot and patches it. */
    object BackPatch : WireSize
}

sealed interface DecodeContext {
    object Empty : DecodeContext
}

sealed interface EncodeContext {
    object Empty : EncodeContext
}

class DecodeException(field: String, byteOffset: Int, expected: String, actual: String) :
    RuntimeException("$field at byte $byteOffset: expected $expected, got $actual")

class EncodeException(fieldPathContext: String, message: String) : RuntimeException("$fieldPathContext: $message")

sealed interface PeekResult {
    object NeedsMoreData : PeekResult

    data class Complete(val size: Int) : PeekResult
}

/** A length prefix that bounds the bytes after it. */
interface BoundingLengthCodec {
    fun decode(buffer: ReadBuffer, context: DecodeContext): UInt

    /** Narrows the buffer's limit to the [length] bytes after its position. */
    fun applyBound(buffer: ReadBuffer, length: UInt)

    fun encode(buffer: WriteBuffer, length: UInt, context: EncodeContext)
}

object FramedEncoder {
    /**
     * Builds one frame, ready to read from position 0: the [headerSize] header bytes, the
     * [lengthCodec] prefix holding the body's byte count, then the body. The body's size is the
     * position [writeBody] leaves.
     */
    fun encode(
        factory: BufferFactory,
        lengthCodec: BoundingLengthCodec,
        context: EncodeContext,
        headerSize: Int,
        writeHeader: (PlatformBuffer) -> Unit,
        writeBody: (WriteBuffer) -> Unit,
    ): ReadBuffer {
        val body = HeapBuffer(ByteBuffer.allocate(64), ByteOrder.BIG_ENDIAN, growable = true)
        writeBody(body)
        val prefix = HeapBuffer(ByteBuffer.allocate(8), ByteOrder.BIG_ENDIAN, growable = true)
        lengthCodec.encode(prefix, body.position().toUInt(), context)
        body.resetForRead()
        prefix.resetForRead()
        val frame = factory.allocate(headerSize + prefix.remaining() + body.remaining())
        writeHeader(frame)
        frame.write(prefix)
        frame.write(body)
        frame.resetForRead()
        return frame
    }
}

/** Owns a copy of some bytes; two handles holding the same bytes are equal. */
class OwnedBytesHandle internal constructor(private val bytes: ByteArray) {
    fun toByteArray(): ByteArray = bytes.copyOf()

    override fun equals(other: Any?): Boolean = other is OwnedBytesHandle && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = bytes.contentHashCode()

    override fun toString(): String = "OwnedBytesHandle(${bytes.decodeToString()})"
}

/** Reads every byte up to the limit; writes the bytes back as they are. */
object OwnedBytesHandleCodec : Codec<OwnedBytesHandle> {
    override fun decode(buffer: ReadBuffer, context: DecodeContext): OwnedBytesHandle =
        OwnedBytesHandle(ByteArray(buffer.remaining()) { buffer.readUByte().toByte() })

    override fun encode(buffer: WriteBuffer, value: OwnedBytesHandle, context: EncodeContext) =
        buffer.writeBytes(value.toByteArray())

    override fun wireSize(value: OwnedBytesHandle, context: EncodeContext): WireSize = WireSize.BackPatch
}

/** Takes the bytes from position to limit. */
fun PlatformBuffer.ownedBytesFrom(): OwnedBytesHandle = OwnedBytesHandleCodec.decode(this, DecodeContext.Empty)
