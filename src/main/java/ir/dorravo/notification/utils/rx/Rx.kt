/*
 * keepDoing subscribes and logs any exception from onNext with the given log pair, so one failing
 * item does not end the subscription.
 */
package ir.dorravo.notification.utils.rx

import io.reactivex.Observable
import ir.dorravo.internal.log.Mlog

typealias PublishRelay<T> = com.jakewharton.rxrelay2.PublishRelay<T>

fun <T> Observable<T>.keepDoing(tag: String, errorLogData: () -> Pair<String, Any?>, onNext: (T) -> Unit) =
    subscribe {
        try {
            onNext(it)
        } catch (e: Exception) {
            Mlog.error(tag, e, errorLogData())
        }
    }
