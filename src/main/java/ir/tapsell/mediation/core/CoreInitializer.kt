/*
 * Initializes the core module: it builds the core Dagger graph from the given context, injects
 * this initializer's fields, and runs `CoreSetup`. It then registers the graph under "Core", keyed
 * by `CoreComponent`, so `TapsellInternals.getComponent` can return it. Last, it hands itself to a
 * `CoreInitTask` on the CPU executor.
 */
package ir.tapsell.mediation.core

import android.content.Context
import dagger.internal.Preconditions
import ir.tapsell.mediation.core.di.CoreComponent
import ir.tapsell.mediation.core.internal.CoreDaggerComponent
import ir.tapsell.mediation.core.internal.CoreInitTask
import ir.tapsell.mediation.core.internal.CoreSetup
import ir.tapsell.mediation.core.internal.LogHandler
import ir.tapsell.mediation.core.internal.TapsellConfigProvider
import ir.tapsell.mediation.core.internal.TapsellInternals
import ir.tapsell.mediation.core.internal.WorkerManagerInitChecker
import ir.tapsell.mediation.core.internal.cpuExecutor
import ir.tapsell.mediation.core.internal.init.TapsellComponentInitializer
import ir.tapsell.mediation.core.user.UserIdProvider
import ir.tapsell.mediation.core.utils.ApplicationInfoHelper
import ir.tapsell.mediation.core.utils.GoogleServicesHelper
import javax.inject.Inject

class CoreInitializer : TapsellComponentInitializer() {
    /**
     * This and the other `lateinit` fields are filled only by `daggerComponent.inject(this)` in
     * `initialize`; reading them earlier throws `UninitializedPropertyAccessException`.
     */
    @Inject
    lateinit var logHandler: LogHandler

    @Inject
    lateinit var workerManagerInitChecker: WorkerManagerInitChecker

    @Inject
    lateinit var googleServicesHelper: GoogleServicesHelper

    @Inject
    lateinit var applicationInfoHelper: ApplicationInfoHelper

    @Inject
    lateinit var userIdProvider: UserIdProvider

    @Inject
    lateinit var tapsellConfigProvider: TapsellConfigProvider

    override fun initialize(context: Context) {
        // A null context fails here with a NullPointerException, before any graph is built.
        val checkedContext = Preconditions.checkNotNull(context)
        Preconditions.checkBuilderRequirement(checkedContext, Context::class.java)
        val daggerComponent = CoreDaggerComponent(
            checkedContext
        )
        // Injection must come before `CoreInitTask` is created, since that task receives this
        // initializer with its fields.
        daggerComponent.inject(this)

        CoreSetup.setup()

        TapsellInternals.registerComponent(
            "Core",
            CoreComponent::class.java,
            daggerComponent,
        )

        // The task is created only after injection, setup and registration have all run.
        cpuExecutor(CoreInitTask(this))
    }
}
