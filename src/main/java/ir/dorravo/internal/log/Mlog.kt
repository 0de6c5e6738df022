/*
 * Writes platform log lines whose text is the message followed by the key-value pairs as a map,
 * such as "Sent {Count=3}". The Throwable overloads use the error's message as the text and attach
 * the throwable so its stack trace is logged too.
 */
package ir.dorravo.internal.log

import android.util.Log

object Mlog {
    fun debug(tag: String, message: String, vararg data: Pair<String, Any?>) = Log.d(tag, line(message, data))
    fun warn(tag: String, message: String, vararg data: Pair<String, Any?>) = Log.w(tag, line(message, data))
    fun error(tag: String, message: String, vararg data: Pair<String, Any?>) = Log.e(tag, line(message, data))
    fun error(tag: String, error: Throwable, vararg data: Pair<String, Any?>) = Log.e(tag, line(error.message, data), error)
    fun wtf(tag: String, error: Throwable, vararg data: Pair<String, Any?>) = Log.wtf(tag, line(error.message, data), error)

    private fun line(message: String?, data: Array<out Pair<String, Any?>>) = "$message ${data.toMap()}"
}
