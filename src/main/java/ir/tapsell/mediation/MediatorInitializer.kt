/*
 * Builds the mediator component from the registered core component, registers it, then queues the
 * starter. It throws TapsellException when the core is not registered yet.
 */
package ir.tapsell.mediation

import android.content.Context
import ir.tapsell.mediation.core.di.CoreComponent
import ir.tapsell.mediation.core.internal.*
import ir.tapsell.mediation.core.internal.init.TapsellComponentInitializer
import ir.tapsell.mediation.internal.*

class MediatorInitializer : TapsellComponentInitializer() {
    internal lateinit var mediatorComponent: MediatorComponent

    override fun initialize(context: Context) {
        val core = TapsellInternals.getComponent(CoreComponent::class.java)
            ?: throw TapsellException("Mediator needs the core to be initialized first")
        mediatorComponent = MediatorComponent(core)
        TapsellInternals.registerComponent("Mediator", MediatorComponent::class.java, mediatorComponent)
        // The starter is queued only after registration, so when it runs on the single cpu thread
        // it can look up the mediator component.
        cpuExecutor(MediatorStarter(this))
    }
}
