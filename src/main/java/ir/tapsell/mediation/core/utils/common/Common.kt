/*
 * Time pairs a value with its unit. callBy enqueues a Retrofit call and routes non-2xx replies to
 * onFailure as an HttpException.
 */
package ir.tapsell.mediation.core.utils.common

import retrofit2.*
import java.util.concurrent.TimeUnit

data class Time(val value: Long, val unit: TimeUnit) {
    fun toMillis() = unit.toMillis(value)
}

fun minutes(count: Long) = Time(count, TimeUnit.MINUTES)

fun <T> Call<T>.callBy(onSuccess: (T) -> Unit, onFailure: (Throwable) -> Unit) = enqueue(object : Callback<T> {
    @Suppress("UNCHECKED_CAST")
    override fun onResponse(call: Call<T>, response: Response<T>) =
        if (response.isSuccessful) onSuccess(response.body() as T) else onFailure(HttpException(response))

    override fun onFailure(call: Call<T>, t: Throwable) = onFailure.invoke(t)
})
