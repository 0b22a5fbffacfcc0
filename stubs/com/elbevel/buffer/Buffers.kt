// Stand-in for the com.elbevel.buffer library: only the buffer members this project calls,
// backed by java.nio.ByteBuffer.
package com.elbevel.buffer

import java.nio.ByteBuffer

enum class ByteOrder { BIG_ENDIAN, LITTLE_ENDIAN }

enum class Charset { UTF8 }

interface ReadBuffer {
    val byteOrder: ByteOrder
    fun readUByte(): UByte
    fun readUShort(): UShort
    fun readShort(): Short
    fun readInt(): Int

    /** Reads [length] bytes, not characters, and decodes them. */
    fun readString(length: Int, charset: Charset): String
    fun position(): Int
    fun position(newPosition: Int)
    fun limit(): Int
    fun setLimit(limit: Int)
    fun remaining(): Int

    /** A view of the bytes from position to limit, with its own position and limit. */
    fun slice(): ReadBuffer
}

interface WriteBuffer {
    val byteOrder: ByteOrder
    fun writeUByte(value: UByte)
    fun writeUShort(value: UShort)
    fun writeShort(value: Short)
    fun writeInt(value: Int)
    fun writeString(value: String, charset: Charset)
    fun writeBytes(bytes: ByteArray)

    /** Copies the remaining bytes of [source], advancing its position. */
    fun write(source: ReadBuffer)
    fun position(): Int
    fun position(newPosition: Int)
}

interface PlatformBuffer : ReadBuffer, WriteBuffer {
    fun freeNativeMemory()

    /** Switches from writing to reading: the limit becomes the position, and the position 0. */
    fun resetForRead()
}

interface BufferFactory {
    fun allocate(size: Int, byteOrder: ByteOrder = ByteOrder.BIG_ENDIAN): PlatformBuffer

    companion object
}

val BufferFactory.Companion.default: BufferFactory
    get() = HeapBufferFactory

private object HeapBufferFactory : BufferFactory {
    override fun allocate(size: Int, byteOrder: ByteOrder): PlatformBuffer = HeapBuffer(ByteBuffer.allocate(size), byteOrder)
}

/**
 * A heap buffer. When [growable], a write or a move past the end enlarges it instead of
 * overflowing, for writers that do not know their size in advance.
 */
internal class HeapBuffer(
    private var bytes: ByteBuffer,
    override val byteOrder: ByteOrder,
    private val growable: Boolean = false,
) : PlatformBuffer {
    init {
        bytes.order(if (byteOrder == ByteOrder.BIG_ENDIAN) java.nio.ByteOrder.BIG_ENDIAN else java.nio.ByteOrder.LITTLE_ENDIAN)
    }

    private fun room(end: Int) {
        if (!growable || end <= bytes.capacity()) return
        val larger = ByteBuffer.allocate(maxOf(end, bytes.capacity() * 2)).order(bytes.order())
        val position = bytes.position()
        larger.put(bytes.array(), 0, bytes.capacity())
        larger.position(position)
        bytes = larger
    }

    private fun forWrite(size: Int): ByteBuffer {
        room(bytes.position() + size)
        return bytes
    }

    override fun readUByte(): UByte = bytes.get().toUByte()
    override fun readUShort(): UShort = bytes.getShort().toUShort()
    override fun readShort(): Short = bytes.getShort()
    override fun readInt(): Int = bytes.getInt()

    override fun readString(length: Int, charset: Charset): String {
        val raw = ByteArray(length)
        bytes.get(raw)
        return raw.decodeToString()
    }

    override fun position(): Int = bytes.position()

    override fun position(newPosition: Int) {
        room(newPosition)
        bytes.position(newPosition)
    }

    override fun limit(): Int = bytes.limit()
    override fun setLimit(limit: Int) {
        bytes.limit(limit)
    }

    override fun remaining(): Int = bytes.remaining()
    override fun slice(): ReadBuffer = HeapBuffer(bytes.slice(), byteOrder)

    override fun writeUByte(value: UByte) {
        forWrite(1).put(value.toByte())
    }

    override fun writeUShort(value: UShort) {
        forWrite(2).putShort(value.toShort())
    }

    override fun writeShort(value: Short) {
        forWrite(2).putShort(value)
    }

    override fun writeInt(value: Int) {
        forWrite(4).putInt(value)
    }

    override fun writeString(value: String, charset: Charset) = writeBytes(value.encodeToByteArray())

    override fun writeBytes(bytes: ByteArray) {
        forWrite(bytes.size).put(bytes)
    }

    override fun write(source: ReadBuffer) = writeBytes(ByteArray(source.remaining()) { source.readUByte().toByte() })

    /** Heap memory is reclaimed by the garbage collector, so there is nothing to free. */
    override fun freeNativeMemory() {}

    override fun resetForRead() {
        bytes.flip()
    }
}
