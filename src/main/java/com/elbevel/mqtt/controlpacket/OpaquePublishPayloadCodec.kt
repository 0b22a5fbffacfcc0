/*
 * Delegates to OwnedBytesHandleCodec so publish payloads round-trip as raw bytes: decode wraps the
 * returned handle, and encode unwraps it.
 */
package com.elbevel.mqtt.controlpacket

import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.WriteBuffer
import com.elbevel.buffer.codec.Codec
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.codec.OwnedBytesHandleCodec
import com.elbevel.buffer.codec.WireSize

/** Takes every byte up to the buffer's limit as the payload, and writes them back unchanged. */
object OpaquePublishPayloadCodec : Codec<OpaquePublishPayload> {
    override fun decode(buffer: ReadBuffer, context: DecodeContext): OpaquePublishPayload =
        OpaquePublishPayload(OwnedBytesHandleCodec.decode(buffer, context))

    override fun encode(buffer: WriteBuffer, value: OpaquePublishPayload, context: EncodeContext) =
        OwnedBytesHandleCodec.encode(buffer, value.handle, context)

    /**
     * No size is worked out ahead of writing; BackPatch is returned for every value, whatever its
     * handle holds.
     */
    override fun wireSize(value: OpaquePublishPayload, context: EncodeContext): WireSize = WireSize.BackPatch
}
