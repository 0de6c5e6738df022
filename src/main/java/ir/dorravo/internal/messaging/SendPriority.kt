/*
 * Priority levels for queued outgoing messages; only one level exists.
 */
package ir.dorravo.internal.messaging

enum class SendPriority { WHENEVER }
