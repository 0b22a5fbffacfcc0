package com.elbevel.mqtt

/** A value breaks an MQTT protocol rule, for example an invalid topic filter. */
class ProtocolError(message: String) : RuntimeException(message)
