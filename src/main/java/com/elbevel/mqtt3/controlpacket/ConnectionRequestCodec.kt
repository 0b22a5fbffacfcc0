/*
 * Converts MQTT connection requests between bytes and [ConnectionRequest] values, and sizes
 * incoming frames before they are decoded. peekFrameSize looks at the one-byte fixed header and
 * the Remaining Length prefix in a stream without consuming anything, and reports the full frame
 * size only once every byte of the frame is present. decode reads the fields in a fixed order,
 * takes the optional will, username and password fields only when their connect flag is set, and
 * keeps its reads inside the announced length. encode writes the same fields in the same order
 * through FramedEncoder, so decode and encode must change together.
 */
package com.elbevel.mqtt3.controlpacket

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.ByteOrder
import com.elbevel.buffer.Charset
import com.elbevel.buffer.PlatformBuffer
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.DecodeException
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.codec.EncodeException
import com.elbevel.buffer.codec.FramedEncoder
import com.elbevel.buffer.codec.OwnedBytesHandle
import com.elbevel.buffer.codec.OwnedBytesHandleCodec
import com.elbevel.buffer.codec.PeekResult
import com.elbevel.buffer.stream.StreamProcessor
import com.elbevel.mqtt.controlpacket.MqttFixedHeader
import com.elbevel.mqtt.controlpacket.MqttRemainingLengthCodec
import com.elbevel.mqtt.controlpacket.OpaquePublishPayload
import com.elbevel.mqtt.controlpacket.OpaquePublishPayloadCodec

/**
 * Codec for [ConnectionRequest].
 */
public object ConnectionRequestCodec {

    /**
     * Measures one frame starting at baseOffset in the stream without consuming it. It returns
     * NeedsMoreData until the whole frame is buffered, then Complete with the frame's total byte
     * count: fixed header, prefix and body.
     */
    public fun peekFrameSize(stream: StreamProcessor, baseOffset: Int = 0): PeekResult {
        // One byte for the fixed header plus at least one Remaining Length byte are needed before
        // anything can be decoded.
        if (stream.available() - baseOffset < 2) return PeekResult.NeedsMoreData
        // Peek up to 5 bytes after the 1-byte fixed header so the whole Remaining Length prefix can be read.
        val buffer = stream.peekBuffer(baseOffset + 1, 5) ?: return PeekResult.NeedsMoreData
        // The peeked buffer belongs to this method, so the finally block frees its native memory
        // on every exit, including the early NeedsMoreData returns from the catch.
        return try {
            // The start position is saved so the prefix width can be measured afterwards, because
            // a prefix can take from one to five bytes.
            val __framingPeekStart = buffer.position()
            val __framingLength = try {
                // An empty context is used because only the length is needed here; decode reads
                // the same prefix with the caller's context.
                MqttRemainingLengthCodec.decode(buffer, DecodeContext.Empty).toInt()
            } catch (__e: Throwable) {
                // A truncated prefix means more bytes are needed; anything else is a real failure.
                when (__e::class.simpleName) {
                    "BufferUnderflowException" -> return PeekResult.NeedsMoreData
                    "ArrayIndexOutOfBoundsException" -> return PeekResult.NeedsMoreData
                    "IndexOutOfBoundsException" -> return PeekResult.NeedsMoreData
                    else -> {}
                }
                // Exceptions are told apart by class simple name. Any name outside the three
                // underflow and index cases is rethrown to the caller unchanged.
                throw __e
            }
            // The width is the number of bytes the length codec consumed from the peeked buffer.
            val __framingPrefixWidth = buffer.position() - __framingPeekStart
            // For example, a 2-byte prefix announcing a 200-byte body gives 1 + 2 + 200 = 203
            // bytes in the frame.
            val __total = 1 + __framingPrefixWidth + __framingLength
            // The stream may already hold the header and prefix but only part of the body, so the
            // total is compared with what is actually available past baseOffset.
            if (stream.available() - baseOffset >= __total) PeekResult.Complete(__total) else PeekResult.NeedsMoreData
        } finally {
            (buffer as? PlatformBuffer)?.freeNativeMemory()
        }
    }

    /**
     * Reads exactly one framed packet from buffer, which must start at the fixed header byte.
     * Fields are read in wire order, and flag-dependent fields are read only when connectFlags,
     * decoded earlier, says they are present. On success the buffer is left at the end of the
     * frame with its original limit.
     */
    public fun decode(buffer: ReadBuffer, context: DecodeContext): ConnectionRequest {
        // The first byte is always the fixed header and is kept as-is in the result.
        val header: MqttFixedHeader = MqttFixedHeader(buffer.readUByte())

        // The Remaining Length prefix bounds the rest of the packet. The outer limit is saved
        // first so it can be restored on every exit, including a thrown decode.
        val __framingOuterLimit = buffer.limit()
        // The returned value is the body length in bytes, counted from the position right after
        // the prefix.
        val __framingLength = MqttRemainingLengthCodec.decode(buffer, context).toInt()
        // A body that is announced but not yet fully buffered is rejected here, before any field
        // is read.
        if (__framingLength > buffer.remaining()) throw DecodeException(field = "ConnectionRequest.@FramedBy", byteOffset = buffer.position(), expected = "a fully-buffered ${__framingLength.toUInt()}-byte framed body", actual = "${buffer.remaining()} bytes available")
        // The bound is applied with the same length that the end-of-body check below measures
        // against.
        MqttRemainingLengthCodec.applyBound(buffer, __framingLength.toUInt())
        val __framingStart = buffer.position()
        // The bound is the absolute position where the body must end; the final check compares the
        // read position with it.
        val __framingBound = __framingStart + __framingLength
        return try {
        // The protocol name is always present and carries a 2-byte length prefix.
        val protocolName: String = run {
            // The prefix is put together from two single bytes, high byte first, so it does not
            // depend on the buffer's byte order. For example, the bytes 0x00 0x04 give a length of
            // 4.
            val rawLength = run {
                ((buffer.readUByte().toUInt() shl 8) or buffer.readUByte().toUInt()).toInt()
            }
            run {
                if (rawLength.toUInt() > Int.MAX_VALUE.toUInt()) {
                    throw DecodeException(field = "ConnectionRequest.protocolName", byteOffset = -1, expected = "length prefix <= \${Int.MAX_VALUE}", actual = rawLength.toUInt().toString())
                }
            }
            run {
                // Consumes exactly rawLength bytes and decodes them as UTF-8.
                buffer.readString(rawLength, Charset.UTF8)
            }
        }

        // protocolLevel, connectFlags and keepAlive share one 4-byte read, unpacked according
        // to the buffer's byte order.
        // Read protocolLevel at byte 0 of this 4-byte window
        val protocolLevel: UByte
        // Read connectFlags (packed bits) at byte 1 of this 4-byte window
        val connectFlags: ConnectV4Flags
        // Read keepAlive (2 bytes) at byte 2 of this 4-byte window
        val keepAlive: UShort
        // One 4-byte read covers protocolLevel, connectFlags and keepAlive. For example, the wire
        // bytes 04 C2 00 3C read big-endian give 0x04C2003C.
        val __batch1 = buffer.readInt()
        if (buffer.byteOrder == ByteOrder.BIG_ENDIAN) {
            // Continuing the example, the top byte 0x04 gives protocolLevel 4.
            protocolLevel = ((__batch1 ushr 24) and 0xFF).toUByte()
            // The next byte, 0xC2, becomes the flags that decide which optional fields are read
            // below.
            connectFlags = ConnectV4Flags(((__batch1 ushr 16) and 0xFF).toUByte())
            // The low 16 bits, 0x003C, give a keepAlive of 60.
            keepAlive = (__batch1 and 0xFFFF).toUShort()
        } else {
            // In a little-endian read the first wire byte ends up in the lowest bits, so each
            // field is taken from the bit position where that byte order puts it.
            protocolLevel = (__batch1 and 0xFF).toUByte()
            connectFlags = ConnectV4Flags(((__batch1 ushr 8) and 0xFF).toUByte())
            keepAlive = ((__batch1 ushr 16) and 0xFFFF).toUShort()
        }

        // The client identifier is always present, even when empty, and follows the 4-byte block.
        val clientId: String = run {
            val rawLength = run {
                ((buffer.readUByte().toUInt() shl 8) or buffer.readUByte().toUInt()).toInt()
            }
            run {
                if (rawLength.toUInt() > Int.MAX_VALUE.toUInt()) {
                    throw DecodeException(field = "ConnectionRequest.clientId", byteOffset = -1, expected = "length prefix <= \${Int.MAX_VALUE}", actual = rawLength.toUInt().toString())
                }
            }
            run {
                buffer.readString(rawLength, Charset.UTF8)
            }
        }

        // willFlag alone controls both the will topic and the will payload, so they are read or
        // skipped as a pair. The topic comes first.
        val willTopicString: String? = if (connectFlags.willFlag) run {
            run {
                val rawLength = run {
                    ((buffer.readUByte().toUInt() shl 8) or buffer.readUByte().toUInt()).toInt()
                }
                run {
                    if (rawLength.toUInt() > Int.MAX_VALUE.toUInt()) {
                        throw DecodeException(field = "ConnectionRequest.willTopicString", byteOffset = -1, expected = "length prefix <= \${Int.MAX_VALUE}", actual = rawLength.toUInt().toString())
                    }
                }
                run {
                    buffer.readString(rawLength, Charset.UTF8)
                }
            }
        } else { null }

        // The will payload has its own 2-byte big-endian length and is handed to
        // OpaquePublishPayloadCodec.
        val willPayloadValue: OpaquePublishPayload? = if (connectFlags.willFlag) run {
            run {
                val rawLength = run {
                    ((buffer.readUByte().toUInt() shl 8) or buffer.readUByte().toUInt()).toInt()
                }
                run {
                    if (rawLength.toUInt() > Int.MAX_VALUE.toUInt()) {
                        throw DecodeException(field = "ConnectionRequest.willPayloadValue", byteOffset = -1, expected = "length prefix <= \${Int.MAX_VALUE}", actual = rawLength.toUInt().toString())
                    }
                }
                run {
                    // Bound the buffer to the length prefix so the nested codec stops at the field's end.
                    val __willPayloadValueOuterLimit = buffer.limit()
                    // For example, with the position at 30 and rawLength 5, the limit becomes 35,
                    // so the nested codec reads no further than the username bytes that may
                    // follow.
                    buffer.setLimit(buffer.position() + (rawLength))
                    try {
                        OpaquePublishPayloadCodec.decode(buffer, context)
                    } finally {
                        // Putting back the saved limit, not the framing bound, restores the limit
                        // that applied before this field.
                        buffer.setLimit(__willPayloadValueOuterLimit)
                    }
                }
            }
        } else { null }

        // usernameFlag alone controls this field. When it is clear the bytes go straight on to the
        // password, if there is one.
        val username: String? = if (connectFlags.usernameFlag) run {
            run {
                val rawLength = run {
                    ((buffer.readUByte().toUInt() shl 8) or buffer.readUByte().toUInt()).toInt()
                }
                run {
                    if (rawLength.toUInt() > Int.MAX_VALUE.toUInt()) {
                        throw DecodeException(field = "ConnectionRequest.username", byteOffset = -1, expected = "length prefix <= \${Int.MAX_VALUE}", actual = rawLength.toUInt().toString())
                    }
                }
                run {
                    buffer.readString(rawLength, Charset.UTF8)
                }
            }
        } else { null }

        // The password is read as raw bytes into an OwnedBytesHandle, not as a string, so its
        // content is never decoded as UTF-8.
        val passwordValue: OwnedBytesHandle? = if (connectFlags.passwordFlag) run {
            run {
                val rawLength = run {
                    ((buffer.readUByte().toUInt() shl 8) or buffer.readUByte().toUInt()).toInt()
                }
                run {
                    if (rawLength.toUInt() > Int.MAX_VALUE.toUInt()) {
                        throw DecodeException(field = "ConnectionRequest.passwordValue", byteOffset = -1, expected = "length prefix <= \${Int.MAX_VALUE}", actual = rawLength.toUInt().toString())
                    }
                }
                run {
                    // Bound the buffer to the length prefix so the nested codec stops at the field's end.
                    val __passwordValueOuterLimit = buffer.limit()
                    buffer.setLimit(buffer.position() + (rawLength))
                    try {
                        // The nested codec sees only rawLength bytes because of the limit set just
                        // before it.
                        OwnedBytesHandleCodec.decode(buffer, context)
                    } finally {
                        buffer.setLimit(__passwordValueOuterLimit)
                    }
                }
            }
        } else { null }

        // The body must consume exactly the number of bytes announced by the Remaining Length prefix.
        if (buffer.position() != __framingBound) throw DecodeException(field = "ConnectionRequest.@FramedBy", byteOffset = buffer.position(), expected = "body to consume ${__framingLength.toUInt()} bytes", actual = "${buffer.position() - __framingStart} bytes")
        // The explicit return happens inside try, so the finally block still restores the outer
        // limit after the result is built.
        return ConnectionRequest(
            header = header,
            protocolName = protocolName,
            protocolLevel = protocolLevel,
            connectFlags = connectFlags,
            keepAlive = keepAlive,
            clientId = clientId,
            willTopicString = willTopicString,
            willPayloadValue = willPayloadValue,
            username = username,
            passwordValue = passwordValue,
        )
        } finally {
            // Restore the outer buffer's limit on every exit, returns and throws alike.
            buffer.setLimit(__framingOuterLimit)
        }
    }

    /**
     * Builds a complete frame in a buffer obtained from factory. FramedEncoder is given the
     * Remaining Length codec and a 1-byte header size, and runs the header and body writers. The
     * body writer emits fields in the same order decode reads them. It throws EncodeException when
     * a flagged field is null or its encoded length exceeds 65535.
     */
    public fun encode(value: ConnectionRequest, context: EncodeContext, factory: BufferFactory): ReadBuffer {
        // headerSize = 1 matches the single byte written by writeHeader.
        return FramedEncoder.encode(factory, MqttRemainingLengthCodec, context, headerSize = 1, writeHeader = { buffer ->
            // The 1-byte fixed header precedes the Remaining Length prefix.
            buffer.writeUByte(value.header.raw)
        }, writeBody = { buffer ->
            // @LengthPrefixed(LengthPrefix.Short): reserve a 2-byte big-endian unsigned prefix,
            // write the body, then backpatch the prefix; mirrors the decode above.
            val __protocolNameSizePosition = buffer.position()
            buffer.position(__protocolNameSizePosition + 2)
            val __protocolNameBodyStart = buffer.position()
            buffer.writeString(value.protocolName, Charset.UTF8)
            val __protocolNameEnd = buffer.position()
            val __protocolNameByteLength = __protocolNameEnd - __protocolNameBodyStart
            if (__protocolNameByteLength > 65535) throw EncodeException(fieldPathContext = "ConnectionRequest.protocolName", message = "UTF-8 byte length ${__protocolNameByteLength} exceeds @LengthPrefixed(LengthPrefix.Short) max 65535")
            buffer.position(__protocolNameSizePosition)
            val __protocolNameLengthPrefix: UInt = __protocolNameByteLength.toUInt()
            buffer.writeUByte(((__protocolNameLengthPrefix shr 8) and 0xFFu).toUByte())
            buffer.writeUByte((__protocolNameLengthPrefix and 0xFFu).toUByte())
            buffer.position(__protocolNameEnd)

            // protocolLevel, connectFlags and keepAlive share one 4-byte write, packed according
            // to the buffer's byte order.
            if (buffer.byteOrder == ByteOrder.BIG_ENDIAN) {
                // The inverse of decode's big-endian branch: level 4, flags 0xC2 and keepAlive 60
                // pack to 0x04C2003C.
                buffer.writeInt(((value.protocolLevel.toInt() and 0xFF) shl 24) or ((value.connectFlags.raw.toInt() and 0xFF) shl 16) or ((value.keepAlive.toInt() and 0xFFFF)))
            } else {
                // The inverse of decode's little-endian unpacking, so a buffer with the same byte
                // order reads back the same three values.
                buffer.writeInt((value.protocolLevel.toInt() and 0xFF) or ((value.connectFlags.raw.toInt() and 0xFF) shl 8) or ((value.keepAlive.toInt() and 0xFFFF) shl 16))
            }
            // @LengthPrefixed(LengthPrefix.Short) reserve-and-backpatch, as above.
            val __clientIdSizePosition = buffer.position()
            buffer.position(__clientIdSizePosition + 2)
            val __clientIdBodyStart = buffer.position()
            buffer.writeString(value.clientId, Charset.UTF8)
            val __clientIdEnd = buffer.position()
            val __clientIdByteLength = __clientIdEnd - __clientIdBodyStart
            if (__clientIdByteLength > 65535) throw EncodeException(fieldPathContext = "ConnectionRequest.clientId", message = "UTF-8 byte length ${__clientIdByteLength} exceeds @LengthPrefixed(LengthPrefix.Short) max 65535")
            buffer.position(__clientIdSizePosition)
            val __clientIdLengthPrefix: UInt = __clientIdByteLength.toUInt()
            buffer.writeUByte(((__clientIdLengthPrefix shr 8) and 0xFFu).toUByte())
            buffer.writeUByte((__clientIdLengthPrefix and 0xFFu).toUByte())
            buffer.position(__clientIdEnd)

            val willTopicString = value.willTopicString
            if (value.connectFlags.willFlag) {
                // @LengthPrefixed(LengthPrefix.Short) reserve-and-backpatch, as above.
                if (willTopicString == null) throw EncodeException(fieldPathContext = "ConnectionRequest.willTopicString", message = "@When(\"connectFlags.willFlag\") predicate is true but field is null")
                // When willFlag is false, willTopicString is never written, even if it is
                // non-null.
                // The UTF-8 byte length is only known after writing, so two bytes are skipped now
                // and filled in afterwards. For example, "é" is one character but two bytes.
                val __willTopicStringSizePosition = buffer.position()
                // Two bytes are reserved for the prefix before any topic byte is written.
                buffer.position(__willTopicStringSizePosition + 2)
                val __willTopicStringBodyStart = buffer.position()
                buffer.writeString(willTopicString, Charset.UTF8)
                val __willTopicStringEnd = buffer.position()
                // The length is measured from buffer positions, so it counts encoded bytes, not
                // characters.
                val __willTopicStringByteLength = __willTopicStringEnd - __willTopicStringBodyStart
                // The check comes after writing because the byte count is unknown until then; the
                // limit is the largest value a 2-byte prefix can hold.
                if (__willTopicStringByteLength > 65535) throw EncodeException(fieldPathContext = "ConnectionRequest.willTopicString", message = "UTF-8 byte length ${__willTopicStringByteLength} exceeds @LengthPrefixed(LengthPrefix.Short) max 65535")
                buffer.position(__willTopicStringSizePosition)
                val __willTopicStringLengthPrefix: UInt = __willTopicStringByteLength.toUInt()
                // The high byte goes first; a 300-byte topic gives the prefix 0x01 0x2C.
                buffer.writeUByte(((__willTopicStringLengthPrefix shr 8) and 0xFFu).toUByte())
                buffer.writeUByte((__willTopicStringLengthPrefix and 0xFFu).toUByte())
                // Jumping back to the end of the topic lets the next field follow it instead of
                // overwriting it.
                buffer.position(__willTopicStringEnd)
            }

            val willPayloadValue = value.willPayloadValue
            if (value.connectFlags.willFlag) {
                // @LengthPrefixed(LengthPrefix.Short) reserve-and-backpatch around a nested codec's
                // encode; same prefix width as the String fields above.
                if (willPayloadValue == null) throw EncodeException(fieldPathContext = "ConnectionRequest.willPayloadValue", message = "@When(\"connectFlags.willFlag\") predicate is true but field is null")
                // This is the same pattern as the strings, but the length is whatever
                // OpaquePublishPayloadCodec wrote between the two positions.
                val __willPayloadValueSizePosition = buffer.position()
                buffer.position(__willPayloadValueSizePosition + 2)
                val __willPayloadValueBodyStart = buffer.position()
                OpaquePublishPayloadCodec.encode(buffer, willPayloadValue, context)
                val __willPayloadValueEnd = buffer.position()
                val __willPayloadValueByteLength = __willPayloadValueEnd - __willPayloadValueBodyStart
                // If the check fails, the exception is thrown with the payload bytes already
                // written and the prefix slot still unfilled.
                if (__willPayloadValueByteLength > 65535) throw EncodeException(fieldPathContext = "ConnectionRequest.willPayloadValue", message = "encoded payload byte length ${__willPayloadValueByteLength} exceeds @LengthPrefixed(LengthPrefix.Short) max 65535")
                buffer.position(__willPayloadValueSizePosition)
                val __willPayloadValueLengthPrefix: UInt = __willPayloadValueByteLength.toUInt()
                // The two bytes here are what decode reads back as the will payload's rawLength.
                buffer.writeUByte(((__willPayloadValueLengthPrefix shr 8) and 0xFFu).toUByte())
                buffer.writeUByte((__willPayloadValueLengthPrefix and 0xFFu).toUByte())
                // The position returns to the end of the payload so that the username or password
                // goes after it.
                buffer.position(__willPayloadValueEnd)
            }

            val username = value.username
            if (value.connectFlags.usernameFlag) {
                // @LengthPrefixed(LengthPrefix.Short) reserve-and-backpatch, as above.
                if (username == null) throw EncodeException(fieldPathContext = "ConnectionRequest.username", message = "@When(\"connectFlags.usernameFlag\") predicate is true but field is null")
                // The username is written only when usernameFlag is set, matching decode's
                // condition.
                val __usernameSizePosition = buffer.position()
                buffer.position(__usernameSizePosition + 2)
                val __usernameBodyStart = buffer.position()
                buffer.writeString(username, Charset.UTF8)
                val __usernameEnd = buffer.position()
                val __usernameByteLength = __usernameEnd - __usernameBodyStart
                // The limit matches what the 2-byte prefix can hold; for example, 70000 encoded
                // bytes would be rejected here.
                if (__usernameByteLength > 65535) throw EncodeException(fieldPathContext = "ConnectionRequest.username", message = "UTF-8 byte length ${__usernameByteLength} exceeds @LengthPrefixed(LengthPrefix.Short) max 65535")
                buffer.position(__usernameSizePosition)
                val __usernameLengthPrefix: UInt = __usernameByteLength.toUInt()
                // This prefix is built the same way decode rebuilds it, high byte first.
                buffer.writeUByte(((__usernameLengthPrefix shr 8) and 0xFFu).toUByte())
                buffer.writeUByte((__usernameLengthPrefix and 0xFFu).toUByte())
                // Without this step the next write would land just after the prefix and overwrite
                // the username.
                buffer.position(__usernameEnd)
            }

            val passwordValue = value.passwordValue
            if (value.connectFlags.passwordFlag) {
                // @LengthPrefixed(LengthPrefix.Short) reserve-and-backpatch around a nested codec's
                // encode; same prefix width as the String fields above.
                if (passwordValue == null) throw EncodeException(fieldPathContext = "ConnectionRequest.passwordValue", message = "@When(\"connectFlags.passwordFlag\") predicate is true but field is null")
                // The password is the last field written, so its end is the end of the body that
                // FramedEncoder frames.
                val __passwordValueSizePosition = buffer.position()
                buffer.position(__passwordValueSizePosition + 2)
                val __passwordValueBodyStart = buffer.position()
                // The password is encoded from an OwnedBytesHandle, the same type decode produces,
                // so the bytes round-trip without conversion to text.
                OwnedBytesHandleCodec.encode(buffer, passwordValue, context)
                val __passwordValueEnd = buffer.position()
                val __passwordValueByteLength = __passwordValueEnd - __passwordValueBodyStart
                // The password is also limited to 65535 bytes by its 2-byte prefix.
                if (__passwordValueByteLength > 65535) throw EncodeException(fieldPathContext = "ConnectionRequest.passwordValue", message = "encoded payload byte length ${__passwordValueByteLength} exceeds @LengthPrefixed(LengthPrefix.Short) max 65535")
                buffer.position(__passwordValueSizePosition)
                val __passwordValueLengthPrefix: UInt = __passwordValueByteLength.toUInt()
                buffer.writeUByte(((__passwordValueLengthPrefix shr 8) and 0xFFu).toUByte())
                buffer.writeUByte((__passwordValueLengthPrefix and 0xFFu).toUByte())
                // The position is left at the password's end, which marks the end of the body.
                buffer.position(__passwordValueEnd)
            }
        })
    }
}
