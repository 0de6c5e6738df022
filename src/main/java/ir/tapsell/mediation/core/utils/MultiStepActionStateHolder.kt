/*
 * Collects one boolean per numbered step. Once every step has reported, it calls each waiting
 * callback once, passing true only if all steps succeeded; callbacks added after that point are
 * called immediately.
 */
package ir.tapsell.mediation.core.utils

class MultiStepActionStateHolder(steps: Int) {
    private val results = arrayOfNulls<Boolean>(steps)
    private val callbacks = mutableListOf<(Boolean) -> Unit>()

    @Synchronized
    fun reportStep(step: Int, success: Boolean) {
        results[step] = success
        notifyIfDone()
    }

    @Synchronized
    fun wait(callback: (Boolean) -> Unit) {
        callbacks += callback
        notifyIfDone()
    }

    private fun notifyIfDone() {
        if (null in results) return
        callbacks.forEach { it(results.all { success -> success == true }) }
        callbacks.clear()
    }
}
