package com.elbevel.mqtt.controlpacket

/** One topic filter and the greatest QoS the subscriber accepts on it. */
interface ISubscription {
    val topicFilter: TopicFilter
    val maximumQos: QualityOfService

    /** MQTT 3.1.1 has no subscription options, so these keep the behaviour it defines. */
    val noLocal: Boolean get() = false
    val retainAsPublished: Boolean get() = false
    val retainHandling: RetainHandling get() = RetainHandling.SEND_RETAINED_MESSAGES_AT_SUBSCRIBE

    enum class RetainHandling {
        SEND_RETAINED_MESSAGES_AT_SUBSCRIBE,
    }
}
