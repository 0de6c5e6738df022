/*
 * Runs a subclass's perform as a WorkManager worker, and doWork blocks until the TaskResult is
 * completed, possibly from another thread. A thrown exception is logged and counts as failure.
 */
package ir.tapsell.mediation.core.internal.task

import android.content.Context
import androidx.work.*
import androidx.work.ListenableWorker.Result
import ir.tapsell.mediation.core.internal.cpuExecutor
import ir.tapsell.mediation.core.internal.log.Tlog
import java.util.concurrent.CompletableFuture

abstract class BasicTapsellTask(private val name: String, context: Context, workerParameters: WorkerParameters) :
    Worker(context, workerParameters) {
    abstract fun perform(result: TaskResult)

    override fun doWork(): Result {
        val result = TaskResult()
        try {
            perform(result)
        } catch (e: Exception) {
            Tlog.error(name, "Task failed", e)
            result.failure()
        }
        // This blocks until success() or failure() is called, so every path in perform must
        // complete the result.
        return if (result.outcome.get()) Result.success() else Result.failure()
    }
}

class TaskResult {
    /**
     * Only the first completion counts; later calls to success() or failure() are ignored.
     */
    internal val outcome = CompletableFuture<Boolean>()

    fun success() {
        outcome.complete(true)
    }

    fun failure() {
        outcome.complete(false)
    }
}

class TaskScheduler {
    fun scheduleTask(task: () -> Unit) = cpuExecutor(task)
}
