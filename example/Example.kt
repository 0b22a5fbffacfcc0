/*
 * Builds three MQTT 3.1.1 packets: a CONNECT with will and credentials, a SUBSCRIBE with two
 * filters and a QoS 1 PUBLISH. It encodes each one with the opaque-payload wire codec and appends
 * the bytes to a single stream. It then reads the stream back one frame at a time: peekFrameSize
 * gives the size of the next whole packet, readBuffer takes that many bytes, and decode turns them
 * into a packet that is printed. The loop ends at the first peek result that is not Complete.
 */
import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.Charset
import com.elbevel.buffer.codec.DecodeContext
import com.elbevel.buffer.codec.EncodeContext
import com.elbevel.buffer.codec.OwnedBytesHandle
import com.elbevel.buffer.codec.PeekResult
import com.elbevel.buffer.codec.ownedBytesFrom
import com.elbevel.buffer.default
import com.elbevel.buffer.stream.StreamProcessor
import com.elbevel.mqtt.controlpacket.MqttFixedHeader
import com.elbevel.mqtt.controlpacket.OpaquePublishPayload
import com.elbevel.mqtt3.controlpacket.ConnectV4Flags
import com.elbevel.mqtt3.controlpacket.ConnectionRequest
import com.elbevel.mqtt3.controlpacket.PublishMessageV4
import com.elbevel.mqtt3.controlpacket.SubscribeRequest
import com.elbevel.mqtt3.controlpacket.SubscriptionEntry
import com.elbevel.mqtt3.controlpacket.controlPacketV4OpaqueWireCodec

fun bytesOf(text: String): OwnedBytesHandle {
    // The buffer is sized by the UTF-8 byte count, not text.length, so multi-byte characters fit;
    // for example, "é" is one char but two bytes.
    val buffer = BufferFactory.default.allocate(text.encodeToByteArray().size)
    buffer.writeString(text, Charset.UTF8)
    buffer.resetForRead()
    return buffer.ownedBytesFrom()
}

fun main() {
    val codec = controlPacketV4OpaqueWireCodec
    val packets = listOf(
        // Flags 0xC6: username, password, will and clean session.
        ConnectionRequest(
            connectFlags = ConnectV4Flags(0xC6u),
            keepAlive = 60u,
            clientId = "sensor-1",
            willTopicString = "sensors/1/status",
            willPayloadValue = OpaquePublishPayload(bytesOf("offline")),
            username = "alice",
            passwordValue = bytesOf("secret"),
        ),
        SubscribeRequest(
            packetId = 1u,
            entries = listOf(SubscriptionEntry("sensors/+/temperature", 1u), SubscriptionEntry("alerts/#", 0u)),
        ),
        // 0x32: PUBLISH at QoS 1.
        PublishMessageV4(
            header = MqttFixedHeader(0x32u),
            topicName = "sensors/1/temperature",
            packetId = 2u,
            payload = OpaquePublishPayload(bytesOf("21.5")),
        ),
    )
    val stream = StreamProcessor()
    // Each packet is encoded into its own buffer and appended, so the stream holds the frames back
    // to back in list order.
    for (packet in packets) stream.append(codec.encode(packet, EncodeContext.Empty, BufferFactory.default))
    while (true) {
        // as? gives null for any PeekResult other than Complete, and ?: break then ends the loop.
        val frame = codec.peekFrameSize(stream) as? PeekResult.Complete ?: break
        // Only frame.size bytes are taken, so decode sees exactly one packet, and the next peek
        // starts where this one ended.
        println(codec.decode(stream.readBuffer(frame.size), DecodeContext.Empty))
    }
}
