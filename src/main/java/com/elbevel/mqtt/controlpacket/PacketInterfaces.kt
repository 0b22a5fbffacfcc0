/*
 * Of these six interfaces, only the three acknowledgment ones declare a member, an Int
 * packetIdentifier.
 */
package com.elbevel.mqtt.controlpacket

interface IDisconnectNotification

interface IPingRequest

interface IPingResponse

interface IPublishAcknowledgment {
    val packetIdentifier: Int
}

interface IPublishComplete {
    val packetIdentifier: Int
}

interface IUnsubscribeAcknowledgment {
    val packetIdentifier: Int
}
