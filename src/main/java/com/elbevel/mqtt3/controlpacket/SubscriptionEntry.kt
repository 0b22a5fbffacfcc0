package com.elbevel.mqtt3.controlpacket

import com.elbevel.buffer.codec.annotations.LengthPrefixed
import com.elbevel.buffer.codec.annotations.ProtocolMessage
import com.elbevel.mqtt.controlpacket.ISubscription
import com.elbevel.mqtt.controlpacket.ISubscription.RetainHandling
import com.elbevel.mqtt.controlpacket.QualityOfService
import com.elbevel.mqtt.controlpacket.TopicFilter

/**
 * One subscription entry on the wire — `[filter][qos]`. Lengths are `@LengthPrefixed` so the framework derives
 * their size/encode/decode and the byte-accurate wire size.
 */
@ProtocolMessage
data class SubscriptionEntry(
    @LengthPrefixed val filter: String,
    val qos: UByte,
) : ISubscription {
    /**
     * Parsed again on every access, so an invalid filter throws here rather than when decoded.
     */
    override val topicFilter: TopicFilter get() = TopicFilter.fromOrThrow(filter)

    /**
     * Only the two low bits count: bit 1 and bit 0, so 2 (0b10) gives fromBooleans(true, false).
     */
    override val maximumQos: QualityOfService
        get() = QualityOfService.fromBooleans((qos.toInt() shr 1) and 0b1 == 1, qos.toInt() and 0b1 == 1)

    override val noLocal: Boolean get() = super.noLocal

    override val retainAsPublished: Boolean get() = super.retainAsPublished

    override val retainHandling: RetainHandling get() = super.retainHandling
}
