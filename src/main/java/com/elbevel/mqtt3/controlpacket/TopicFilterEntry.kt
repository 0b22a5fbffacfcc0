package com.elbevel.mqtt3.controlpacket

import com.elbevel.buffer.codec.annotations.LengthPrefixed
import com.elbevel.buffer.codec.annotations.ProtocolMessage

/**
 * One topic filter on the wire — `[filter]`.
 * The length is `@LengthPrefixed` so the framework derives its size/encode/decode and byte-accurate wire size.
 */
@ProtocolMessage
data class TopicFilterEntry(
    @LengthPrefixed val filter: String,
)
