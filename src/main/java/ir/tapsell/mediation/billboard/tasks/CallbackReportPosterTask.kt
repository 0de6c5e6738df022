/*
 * Sends the stored pending billboard callback reports to the server in chunks and completes the
 * task's result once every chunk's request has finished. `perform` first requires the billboard
 * component to be registered, then reads the pending reports and chunk size from the shared report
 * store. A `MultiStepActionStateHolder` sized to the chunk count links the per-chunk callbacks to
 * one `ChunkCompletionCallback`. Each chunk's send callback is given its index and the state
 * holder.
 */
package ir.tapsell.mediation.billboard.tasks

import android.content.Context
import androidx.work.WorkerParameters
import ir.tapsell.mediation.billboard.internal.BillboardComponent
import ir.tapsell.mediation.billboard.internal.BillboardLogTags
import ir.tapsell.mediation.billboard.internal.CallbackReportStoreProvider
import ir.tapsell.mediation.billboard.internal.ChunkCompletionCallback
import ir.tapsell.mediation.billboard.internal.ChunkFailureCallback
import ir.tapsell.mediation.billboard.internal.ChunkSendCallback
import ir.tapsell.mediation.billboard.internal.ChunkStepReporter
import ir.tapsell.mediation.billboard.internal.ChunkSuccessCallback
import ir.tapsell.mediation.billboard.internal.SuccessCallbackAdapter
import ir.tapsell.mediation.core.internal.TapsellException
import ir.tapsell.mediation.core.internal.TapsellInternals
import ir.tapsell.mediation.core.internal.log.Tlog
import ir.tapsell.mediation.core.internal.task.BasicTapsellTask
import ir.tapsell.mediation.core.internal.task.TaskResult
import ir.tapsell.mediation.core.utils.MultiStepActionStateHolder
import ir.tapsell.mediation.core.utils.common.callBy

class CallbackReportPosterTask(
    context: Context,
    workerParameters: WorkerParameters,
) : BasicTapsellTask(
    "BillboardCallbackReporter", context, workerParameters
) {
    override fun perform(result: TaskResult) {
        // The lookup only checks that the billboard component is registered; if it is missing, a
        // TapsellException is thrown before the store is touched.
        TapsellInternals.getComponent(BillboardComponent::class.java)
            ?: throw TapsellException("Error trying to retrieve billboard instance in callback reporter task")

        val callbackReportStore = CallbackReportStoreProvider.getStore()

        if (callbackReportStore.pendingReports.isNotEmpty()) {
            // `chunked` needs a positive size, so a configured value of zero or less would throw.
            // For example, 650 pending reports with the default 300 give chunks of 300, 300 and
            // 50.
            val step = callbackReportStore.config.getInteger("callbackReportRequestChunkCount", 300)
            val reportChunks = callbackReportStore.pendingReports.chunked(step)
            // The task result is reported once every chunk has finished
            val multiStepAction = MultiStepActionStateHolder(reportChunks.size)
            // The completion callback is attached before the loop sends any request, so it is in
            // place before any chunk can report back.
            multiStepAction.wait(ChunkCompletionCallback(result))
            reportChunks.forEachIndexed { index, callbackReports ->
                val successCallback = ChunkSendCallback(callbackReportStore, callbackReports, multiStepAction, index)
                // The failure side gets only the state holder and chunk index, while the success
                // side also gets the store and that chunk's reports.
                val failureCallback = ChunkStepReporter(multiStepAction, index)

                Tlog.debug(
                    BillboardLogTags.MAIN,
                    BillboardLogTags.CALLBACK_REPORT,
                    "Sending callback reports",
                    "Count" to callbackReports.size,
                    "Reports" to callbackReports
                )

                // The success path is wrapped twice, first in `ChunkSuccessCallback` with the
                // chunk's reports, then in `SuccessCallbackAdapter`.
                callbackReportStore.service.api.sendReports(callbackReports).callBy(
                    SuccessCallbackAdapter(ChunkSuccessCallback(callbackReports, successCallback)),
                    ChunkFailureCallback(failureCallback)
                )
            }
        } else {
            // With nothing queued, no request is made and the result succeeds at once.
            result.success()
        }
    }
}
