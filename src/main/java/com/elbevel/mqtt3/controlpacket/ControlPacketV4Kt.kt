@file:JvmName("ControlPacketV4Kt")

package com.elbevel.mqtt3.controlpacket

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.default
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.codec.OwnedBytesHandle
import com.elbevel.buffer.codec.ownedBytesFrom
import com.elbevel.mqtt.controlpacket.OpaquePublishPayload
import com.elbevel.mqtt.controlpacket.OpaquePublishPayloadCodec

/**
 * MQTT 3.1.1 wire-side codec with [OpaquePublishPayload] as
 * the PUBLISH payload. Use this when MQTT-layer consumers don't care about
 * the application payload bytes.
 */
public val controlPacketV4OpaqueWireCodec: ControlPacketV4Codec<OpaquePublishPayload> by lazy {
    // Built on first access. Kotlin's default lazy mode synchronizes initialization, so only one
    // instance is created.
    ControlPacketV4Codec(OpaquePublishPayloadCodec)
}

/**
 * Copy the remaining bytes of [source] into a fresh default-factory buffer
 * and wrap them as an [OpaquePublishPayload].
 */
internal fun wireWillPayload(source: ReadBuffer): OpaquePublishPayload {
    val slice = source.slice()
    // The buffer is sized to exactly the bytes being copied, so an empty source yields a
    // zero-length payload.
    val dst = BufferFactory.default.allocate(slice.remaining())
    dst.write(slice)
    // Switches the buffer from writing to reading, so the handle sees the copied bytes from the
    // start.
    dst.resetForRead()
    return OpaquePublishPayload(dst.ownedBytesFrom())
}

/**
 * Build an [OwnedBytesHandle] holding the UTF-8 bytes of [source].
 */
internal fun wirePasswordBytes(source: String): OwnedBytesHandle {
    // encodeToByteArray encodes as UTF-8, so the buffer holds the encoded byte count, not the
    // character count.
    val bytes = source.encodeToByteArray()
    val dst = BufferFactory.default.allocate(bytes.size)
    dst.writeBytes(bytes)
    // Without this switch to read mode, the handle would see the buffer's write state instead of
    // the encoded bytes.
    dst.resetForRead()
    return dst.ownedBytesFrom()
}

/** Lookup table from the wire byte value to the variant. */
val connackReturnCode: Map<UByte, ConnectionAcknowledgment.VariableHeader.ReturnCode> by lazy {
    // `RESERVED` binds to CONNECTION_REFUSED_NOT_AUTHORIZED so it still
    // surfaces as a typed CONNACK-rejected state.
    mapOf(
        ConnectionAcknowledgment.VariableHeader.ReturnCode.CONNECTION_ACCEPTED.value to
            ConnectionAcknowledgment.VariableHeader.ReturnCode.CONNECTION_ACCEPTED,
        ConnectionAcknowledgment.VariableHeader.ReturnCode.CONNECTION_REFUSED_UNACCEPTABLE_PROTOCOL_VERSION.value to
            ConnectionAcknowledgment.VariableHeader.ReturnCode.CONNECTION_REFUSED_UNACCEPTABLE_PROTOCOL_VERSION,
        ConnectionAcknowledgment.VariableHeader.ReturnCode.CONNECTION_REFUSED_IDENTIFIER_REJECTED.value to
            ConnectionAcknowledgment.VariableHeader.ReturnCode.CONNECTION_REFUSED_IDENTIFIER_REJECTED,
        ConnectionAcknowledgment.VariableHeader.ReturnCode.CONNECTION_REFUSED_SERVER_UNAVAILABLE.value to
            ConnectionAcknowledgment.VariableHeader.ReturnCode.CONNECTION_REFUSED_SERVER_UNAVAILABLE,
        ConnectionAcknowledgment.VariableHeader.ReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD.value to
            ConnectionAcknowledgment.VariableHeader.ReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD,
        ConnectionAcknowledgment.VariableHeader.ReturnCode.CONNECTION_REFUSED_NOT_AUTHORIZED.value to
            ConnectionAcknowledgment.VariableHeader.ReturnCode.CONNECTION_REFUSED_NOT_AUTHORIZED,
        ConnectionAcknowledgment.VariableHeader.ReturnCode.RESERVED.value to
            ConnectionAcknowledgment.VariableHeader.ReturnCode.CONNECTION_REFUSED_NOT_AUTHORIZED,
    )
}
