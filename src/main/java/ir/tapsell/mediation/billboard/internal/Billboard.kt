/*
 * Holds billboard callback reports in a concurrent store and supplies the callbacks for sending
 * them in chunks. Each chunk settles its own index in a MultiStepActionStateHolder: success
 * removes that chunk's reports and marks the step true, while failure marks it false.
 * ChunkCompletionCallback then completes the TaskResult with success only when every chunk
 * succeeded.
 */
package ir.tapsell.mediation.billboard.internal

import ir.tapsell.mediation.core.apiBaseUrl
import ir.tapsell.mediation.core.di.CoreComponent
import ir.tapsell.mediation.core.internal.*
import ir.tapsell.mediation.core.internal.log.Tlog
import ir.tapsell.mediation.core.internal.task.TaskResult
import ir.tapsell.mediation.core.utils.MultiStepActionStateHolder
import retrofit2.Call
import retrofit2.http.*
import java.util.concurrent.CopyOnWriteArrayList

object BillboardLogTags {
    const val MAIN = "Billboard"
    const val CALLBACK_REPORT = "CallbackReport"
}

/**
 * This is a plain class, so equality is by identity: removeReports drops only the exact instances
 * passed, never a separate report with the same fields.
 */
class CallbackReport(val adId: String, val event: String)

interface CallbackReportApi {
    @POST("billboard/callback-reports")
    fun sendReports(@Body reports: List<CallbackReport>): Call<Unit>
}

class CallbackReportService(val api: CallbackReportApi)

class CallbackReportStore(val config: CoreConfig, val service: CallbackReportService) {
    /**
     * The list is copy-on-write, so reports can be added while another thread iterates over it or
     * removes from it.
     */
    val pendingReports = CopyOnWriteArrayList<CallbackReport>()

    fun addReport(report: CallbackReport) = pendingReports.add(report)

    fun removeReports(reports: List<CallbackReport>) = pendingReports.removeAll(reports.toSet())
}

class BillboardComponent(core: CoreComponent) {
    /**
     * The base URL is read once here, so later config updates do not move a service that already
     * exists.
     */
    private val api = core.serviceGenerator().createService(core.config().apiBaseUrl, CallbackReportApi::class.java, core.moshi())
    val callbackReportStore = CallbackReportStore(core.config(), CallbackReportService(api))
}

object CallbackReportStoreProvider {
    /**
     * Throws TapsellException when the billboard component has not been registered.
     */
    fun getStore() = (TapsellInternals.getComponent(BillboardComponent::class.java)
        ?: throw TapsellException("Billboard is not initialized")).callbackReportStore
}

class ChunkSuccessCallback(private val reports: List<CallbackReport>, private val successCallback: () -> Unit) : () -> Unit {
    override fun invoke() {
        Tlog.debug(BillboardLogTags.MAIN, BillboardLogTags.CALLBACK_REPORT, "Callback reports sent", "Count" to reports.size)
        successCallback()
    }
}

class SuccessCallbackAdapter(private val callback: () -> Unit) : (Any?) -> Unit {
    override fun invoke(answer: Any?) = callback()
}

class ChunkSendCallback(
    private val store: CallbackReportStore,
    private val reports: List<CallbackReport>,
    private val holder: MultiStepActionStateHolder,
    private val index: Int
) : () -> Unit {
    /**
     * The reports are removed before the step is reported, so when the completion callback fires,
     * the sent reports are already out of the store.
     */
    override fun invoke() {
        store.removeReports(reports)
        holder.reportStep(index, true)
    }
}

class ChunkFailureCallback(private val failureCallback: () -> Unit) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        Tlog.error(BillboardLogTags.MAIN, "Could not send callback reports", error)
        failureCallback()
    }
}

class ChunkStepReporter(private val holder: MultiStepActionStateHolder, private val index: Int) : () -> Unit {
    override fun invoke() = holder.reportStep(index, false)
}

/**
 * Example: with three chunks where index 1 failed, the holder passes false and the task result
 * completes as failure.
 */
class ChunkCompletionCallback(private val result: TaskResult) : (Boolean) -> Unit {
    override fun invoke(allSucceeded: Boolean) = if (allSucceeded) result.success() else result.failure()
}
