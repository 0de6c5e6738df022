/*
 * Holds outgoing-message types; Courier appends each message with its priority to an in-memory
 * list, kept in arrival order.
 */
package ir.dorravo.notification.messaging

import ir.dorravo.internal.messaging.SendPriority

data class TrackNotification(val status: String, val originalMessageId: String)

class MessageHandlingException(message: String, cause: Throwable) : Exception(message, cause)

class MessageSender {
    val courier = Courier()

    class Courier {
        val queue = mutableListOf<Pair<Any, SendPriority>>()

        fun newMessage(message: Any, priority: SendPriority) = queue.add(message to priority)
    }
}
