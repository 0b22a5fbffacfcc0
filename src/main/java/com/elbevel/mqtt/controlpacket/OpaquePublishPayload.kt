package com.elbevel.mqtt.controlpacket

import com.elbevel.buffer.codec.OwnedBytesHandle
import com.elbevel.buffer.codec.Payload

/** Application payload bytes kept as they are, undecoded. */
data class OpaquePublishPayload(val handle: OwnedBytesHandle) : Payload
