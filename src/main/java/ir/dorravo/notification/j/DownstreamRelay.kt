/*
 * Fans raw downstream messages out to typed subscribers. Messages pushed into rawMessages are
 * moved onto the shared scheduler, kept only when their type equals the parser's type, and turned
 * into typed values by a Moshi adapter the parser builds. A message that fails to parse is logged,
 * handed to the optional error handler and dropped, so the stream continues.
 */
package ir.dorravo.notification.j

import com.squareup.moshi.JsonDataException
import io.reactivex.Observable
import io.reactivex.ObservableSource
import ir.dorravo.internal.MetrixMoshi
import ir.dorravo.internal.log.Mlog
import ir.dorravo.notification.h.RxSchedulers
import ir.dorravo.notification.messaging.MessageHandlingException
import ir.dorravo.notification.utils.rx.PublishRelay
import ir.dorravo.notification.utils.rx.keepDoing
import java.io.IOException

internal class DownstreamRelay(
    val moshi: MetrixMoshi
) {
  val rawMessages = PublishRelay.create<RawDownstreamMessage>()

  fun <T> observeMessages(
      parser: MessageParser<T>,
      errorHandler: ((Map<String, Any>) -> Unit)?
  ): Observable<T> {
    // The type check runs before parsing, so each parser only ever tries messages carrying its own
    // type string.
    return rawMessages.observeOn(RxSchedulers.scheduler)
        .filter { matchesType(it, parser) }
        .flatMap { parseMessage(it, parser, errorHandler) }
  }

  fun <T> subscribe(
      parser: MessageParser<T>,
      callback: (T) -> Unit,
      errorHandler: (Map<String, Any>) -> Unit
  ) {
    observeMessages(parser, errorHandler)
        .keepDoing(
            "Messaging",
            errorLogData = MessageParserCallback(parser),
            onNext = callback
        )
  }

  private fun <T> parseMessage(
      message: RawDownstreamMessage,
      parser: MessageParser<T>,
      errorHandler: ((Map<String, Any>) -> Unit)?
  ): ObservableSource<T> {
    try {
      // A new adapter is built from the parser for every message.
      val adapter = parser.adapterFactory(moshi.moshi)
      val parsedCommand = adapter.fromJsonValue(message.data)
      return Observable.just(parsedCommand)
    } catch (e: Exception) {
      // JSON data and IO errors are logged as errors, and any other exception is logged through
      // wtf.
      when (e) {
        is JsonDataException, is IOException ->
          Mlog.error(
              "Messaging",
              MessageHandlingException("Could not parse downstream message", e),
              "Message Type" to parser.type,
              "Message" to moshi.adapter(Any::class.java).toJson(message.data)
          )
        else ->
          Mlog.wtf(
              "Messaging",
              MessageHandlingException("Unexpected error occurred on downstream message parsing", e),
              "Message Type" to parser.type,
              "Message" to moshi.adapter(Any::class.java).toJson(message.data)
          )
      }

      @Suppress("TooGenericExceptionCaught")
      try {
        // Exceptions thrown by the error handler are swallowed so they cannot end the stream.
        errorHandler?.invoke(message.data as Map<String, Any>)
      } catch (e2: Exception) {
        // nop
      }
      // An empty source makes flatMap emit nothing for this message instead of propagating an
      // error.
      return Observable.empty()
    }
  }

  private fun matchesType(
      message: RawDownstreamMessage,
      parser: MessageParser<*>
  ): Boolean {
    return message.type == parser.type
  }
}
