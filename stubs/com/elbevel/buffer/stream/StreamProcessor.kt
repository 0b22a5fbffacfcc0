// Stand-in for the com.elbevel.buffer library: a byte stream that frames are peeked from and cut out of.
package com.elbevel.buffer.stream

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.default

class StreamProcessor {
    private var bytes = ByteArray(0)

    /** Bytes appended and not yet read. */
    fun available(): Int = bytes.size

    /** Adds the remaining bytes of [buffer] to the end of the stream. */
    fun append(buffer: ReadBuffer) {
        bytes += ByteArray(buffer.remaining()) { buffer.readUByte().toByte() }
    }

    fun peekByte(offset: Int): Byte = bytes[offset]

    /**
     * A buffer over at most [length] bytes starting [offset] bytes past the read position,
     * shorter when fewer are there and null when none are. Nothing is consumed.
     */
    fun peekBuffer(offset: Int, length: Int): ReadBuffer? {
        val end = minOf(bytes.size, offset + length)
        if (offset >= end) return null
        return copy(offset, end)
    }

    /** Takes the next [size] bytes out of the stream. */
    fun readBuffer(size: Int): ReadBuffer {
        val taken = copy(0, size)
        bytes = bytes.copyOfRange(size, bytes.size)
        return taken
    }

    private fun copy(from: Int, to: Int): ReadBuffer {
        val view = BufferFactory.default.allocate(to - from)
        view.writeBytes(bytes.copyOfRange(from, to))
        view.resetForRead()
        return view
    }
}
