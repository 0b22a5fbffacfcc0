/*
 * Pairs topic filters with maximum QoS levels to form MQTT 3 subscriptions. The options such a
 * subscription cannot carry fall back to the ISubscription defaults. Both factories zip two
 * parallel lists by index: one takes parsed TopicFilter values, and the other converts raw strings
 * first.
 */
package com.elbevel.mqtt3.controlpacket

import com.elbevel.mqtt.ProtocolError
import com.elbevel.mqtt.controlpacket.ISubscription
import com.elbevel.mqtt.controlpacket.ISubscription.RetainHandling
import com.elbevel.mqtt.controlpacket.QualityOfService
import com.elbevel.mqtt.controlpacket.TopicFilter

data class Subscription(
    override val topicFilter: TopicFilter,
    override val maximumQos: QualityOfService = QualityOfService.AT_LEAST_ONCE,
) : ISubscription {
    /**
     * These three forward to the ISubscription defaults because the class stores no field for
     * them.
     */
    override val noLocal: Boolean get() = super.noLocal
    override val retainAsPublished: Boolean get() = super.retainAsPublished
    override val retainHandling: RetainHandling get() = super.retainHandling
    companion object {
        fun from(
            topics: List<TopicFilter>,
            qos: List<QualityOfService>,
        ): Set<ISubscription> {
            // Lists of unequal length are rejected, but two empty lists pass and give an empty
            // set.
            if (topics.size != qos.size) {
                throw ProtocolError(
                    "[MQTT-3.8.3-3] The payload of a SUBSCRIBE packet MUST contain at least one Topic Filter / QoS pair. A SUBSCRIBE packet with no payload is a protocol violation.",
                )
            }
            // mutableSetOf keeps insertion order, and because this is a data class, two equal
            // filter/QoS pairs collapse into one entry.
            val subscriptions = mutableSetOf<ISubscription>()
            for ((i, topicFilter) in topics.withIndex()) {
                subscriptions.add(Subscription(topicFilter, qos[i]))
            }
            return subscriptions
        }

        fun fromOrThrow(
            topics: List<String>,
            qos: List<QualityOfService>,
        ): Set<ISubscription> {
            if (topics.size != qos.size) {
                throw ProtocolError(
                    "[MQTT-3.8.3-3] The payload of a SUBSCRIBE packet MUST contain at least one Topic Filter / QoS pair. A SUBSCRIBE packet with no payload is a protocol violation.",
                )
            }
            val subscriptions = mutableSetOf<ISubscription>()
            for ((i, topicFilter) in topics.withIndex()) {
                // Each string is converted with TopicFilter.fromOrThrow before it is paired with
                // the qos at the same index.
                subscriptions.add(Subscription(TopicFilter.fromOrThrow(topicFilter), qos[i]))
            }
            return subscriptions
        }
    }
}
