/*
 * Exercises CONNECT and CONNACK against exact frames. It covers a request with every optional
 * field and a bare one, and a flag whose field is missing, which fails at encode time. It also
 * checks the CONNACK return code lookup and decoding from little-endian buffers, where swapping
 * the keep-alive bytes must still yield the same fields.
 */
package com.elbevel.mqtt3.controlpacket

import com.elbevel.buffer.ByteOrder
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.DecodeException
import com.elbevel.buffer.codec.EncodeException
import com.elbevel.mqtt3.controlpacket.ConnectionAcknowledgment.VariableHeader.ReturnCode
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ConnectionTest {
    /**
     * Flags 0xC6 set username (0x80), password (0x40), will (0x04) and clean session (0x02), so
     * every optional field has to be present and encoded.
     */
    private val full = ConnectionRequest(
        connectFlags = ConnectV4Flags(0xC6u),
        keepAlive = 60u,
        clientId = "c1",
        willTopicString = "w",
        willPayloadValue = opaque("x"),
        username = "u",
        passwordValue = handleOf("p".encodeToByteArray()),
    )

    // Protocol name, level 4, flags C6, keep-alive 60, then client id, will topic, will payload,
    // username and password, each behind a two-byte length.
    private val fullBytes = hex("10 1A 00 04 4D 51 54 54 04 C6 00 3C 00 02 63 31 00 01 77 00 01 78 00 01 75 00 01 70")

    @Test
    fun `CONNECT encodes to the MQTT layout and decodes back, with and without optional fields`() {
        // Remaining Length 0x1A = 26: ten bytes of variable header, then sixteen bytes of payload
        // for the five length-prefixed fields.
        assertContentEquals(fullBytes, encode(full))
        assertEquals(full, decode(fullBytes))
        // Flags 0x02 set only clean session, so nothing follows the client id.
        val bare = ConnectionRequest(connectFlags = ConnectV4Flags(0x02u), keepAlive = 0u, clientId = "c1")
        assertEquals(bare, decode(encode(bare)))
    }

    @Test
    fun `CONNECT with a flag set and its field missing is an EncodeException`() {
        // 0x80 sets the username flag while username is left out, and encode rejects that
        // mismatch.
        val noUsername = ConnectionRequest(connectFlags = ConnectV4Flags(0x80u), keepAlive = 0u, clientId = "c")
        assertFailsWith<EncodeException> { encode(noUsername) }
    }

    @Test
    fun `CONNACK round trips and its return codes map to variants`() {
        val accepted = ConnectionAcknowledgment(acknowledgeFlags = 1u, returnCode = 0u)
        assertContentEquals(hex("20 02 01 00"), encode(accepted))
        assertEquals(accepted, decode(encode(accepted)))
        assertEquals(ReturnCode.CONNECTION_ACCEPTED, connackReturnCode[0u])
        assertEquals(ReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD, connackReturnCode[4u])
        // The RESERVED entry's value is looked up as CONNECTION_REFUSED_NOT_AUTHORIZED rather than
        // as RESERVED.
        assertEquals(ReturnCode.CONNECTION_REFUSED_NOT_AUTHORIZED, connackReturnCode[ReturnCode.RESERVED.value])
        // Remaining Length 3 gives CONNACK one byte more than its two-byte body, so decode fails.
        assertFailsWith<DecodeException> { decode(hex("20 03 00 00 00")) }
    }

    @Test
    fun `little-endian buffers decode CONNECT and CONNACK to the same fields`() {
        // In a little-endian buffer the two-byte keep-alive is low byte first.
        val littleEndian = fullBytes.copyOf().also { it[10] = 0x3C; it[11] = 0x00 }
        assertEquals(full, ConnectionRequestCodec.decode(bufferOf(littleEndian, ByteOrder.LITTLE_ENDIAN), DecodeContext.Empty))
        // The CONNACK body is two single bytes, so both byte orders must decode it to equal
        // packets.
        val connack = hex("20 02 01 05")
        assertEquals(
            ConnectionAcknowledgmentCodec.decode(bufferOf(connack), DecodeContext.Empty),
            ConnectionAcknowledgmentCodec.decode(bufferOf(connack, ByteOrder.LITTLE_ENDIAN), DecodeContext.Empty),
        )
    }
}
