// Stand-in for androidx.work (not on Maven Central): the called members; the host calls doWork().
package androidx.work

import android.content.Context

abstract class ListenableWorker {
    enum class Result {
        SUCCESS, FAILURE;

        companion object {
            fun success() = SUCCESS
            fun failure() = FAILURE
        }
    }
}

abstract class Worker(context: Context, workerParameters: WorkerParameters) : ListenableWorker() {
    abstract fun doWork(): Result
}

class WorkerParameters

class WorkManager {
    companion object {
        /**
         * Returns a new instance on every call, unlike WorkManager's shared singleton.
         */
        fun getInstance(context: Context) = WorkManager()
    }
}
