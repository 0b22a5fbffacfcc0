// Stand-in for the com.elbevel.buffer library: the marker annotations this project uses.
package com.elbevel.buffer.codec.annotations

/** Marks a packet class with its control packet type and the usual fixed-header byte. */
@Retention(AnnotationRetention.SOURCE)
annotation class PacketType(val value: Int, val wire: UByte)

@Retention(AnnotationRetention.SOURCE)
annotation class ProtocolMessage

/** Marks a field written with a two-byte length prefix. */
@Retention(AnnotationRetention.SOURCE)
annotation class LengthPrefixed
