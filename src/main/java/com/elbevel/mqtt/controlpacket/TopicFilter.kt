/*
 * Validates topic filter strings; only fromOrThrow checks them, and the constructor accepts any
 * string.
 */
package com.elbevel.mqtt.controlpacket

import com.elbevel.mqtt.ProtocolError

data class TopicFilter(val filter: String) {
    companion object {
        /** Checks [filter] against the rules of MQTT 3.1.1 section 4.7. */
        fun fromOrThrow(filter: String): TopicFilter {
            if (filter.isEmpty()) throw ProtocolError("A topic filter must be at least one character long")
            if ('\u0000' in filter) throw ProtocolError("A topic filter must not include U+0000: $filter")
            // split keeps empty levels, so "a//b" and "/x" pass, because no rule here rejects
            // them.
            val levels = filter.split('/')
            for ((index, level) in levels.withIndex()) {
                // For example, "a/#" passes, while "a/#/b" and "a#" both throw.
                if ('#' in level && (level != "#" || index != levels.lastIndex)) {
                    throw ProtocolError("'#' must stand alone as the last level of a topic filter: $filter")
                }
                // A lone "+" passes at any level, so "+/+" is valid but "a+" is not.
                if ('+' in level && level != "+") {
                    throw ProtocolError("'+' must occupy a whole level of a topic filter: $filter")
                }
            }
            return TopicFilter(filter)
        }
    }
}
