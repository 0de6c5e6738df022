/*
 * Pairs a message type number with a factory for its Moshi adapter, and yields that number as a
 * log entry.
 */
package ir.dorravo.notification.j

import com.squareup.moshi.*

class RawDownstreamMessage(val type: Int, val data: Any)

class MessageParser<T>(val type: Int, val adapterFactory: (Moshi) -> JsonAdapter<T>)

class MessageParserCallback(private val parser: MessageParser<*>) : () -> Pair<String, Any?> {
    override fun invoke() = "Message Type" to parser.type
}
