/*
 * Keeps config entries by key with a relay that publishes each change. Separately, it provides one
 * shared single-thread Rx scheduler, so work observed on it runs one item at a time.
 */
package ir.dorravo.notification.h

import io.reactivex.schedulers.Schedulers
import ir.dorravo.notification.utils.rx.PublishRelay

class ConfigStore {
    val store = mutableMapOf<String, ConfigChange>()
    val changes: PublishRelay<ConfigChange> = PublishRelay.create()

    /** [type] 0 is an update, 1 a removal. */
    data class ConfigChange(val type: Int, val key: String, val value: String?)
}

object RxSchedulers {
    val scheduler = Schedulers.single()
}
