/*
 * A level-based logger that forwards "message {key=value}" lines to a replaceable handler. debug
 * joins tag and sub-tag as "tag/subTag", and error adds the throwable as the "Error" entry.
 */
package ir.tapsell.mediation.core.internal.log

import android.util.Log
import ir.tapsell.mediation.core.internal.LogHandler

object Tlog {
    @Volatile
    var handler: LogHandler? = null

    fun trace(tag: String, message: String, vararg data: Pair<String, Any?>) = log(Log.VERBOSE, tag, message, *data)
    fun debug(tag: String, subTag: String, message: String, vararg data: Pair<String, Any?>) =
        log(Log.DEBUG, "$tag/$subTag", message, *data)
    fun warn(tag: String, message: String, vararg data: Pair<String, Any?>) = log(Log.WARN, tag, message, *data)
    fun error(tag: String, message: String, error: Throwable) = log(Log.ERROR, tag, message, "Error" to error)

    private fun log(level: Int, tag: String, message: String, vararg data: Pair<String, Any?>) {
        // With no handler set, the line is dropped.
        handler?.log(level, tag, "$message ${data.toMap()}")
    }
}
