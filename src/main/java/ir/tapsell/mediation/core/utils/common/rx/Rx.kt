/*
 * justDo subscribes with onNext; when no onError is given, it logs stream errors under the core
 * tag.
 */
package ir.tapsell.mediation.core.utils.common.rx

import io.reactivex.Observable
import ir.tapsell.mediation.LogTag
import ir.tapsell.mediation.core.internal.log.Tlog

fun <T> Observable<T>.justDo(onError: ((Throwable) -> Unit)?, onNext: (T) -> Unit) =
    subscribe({ onNext(it) }, { onError?.invoke(it) ?: Tlog.error(LogTag.T_CORE, "Error in a stream", it) })
