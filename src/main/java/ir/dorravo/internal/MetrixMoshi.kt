/*
 * Wraps a Moshi instance and hands out a JSON adapter for any requested class.
 */
package ir.dorravo.internal

import com.squareup.moshi.*

class MetrixMoshi(val moshi: Moshi) {
    fun <T> adapter(type: Class<T>): JsonAdapter<T> = moshi.adapter(type)
}
