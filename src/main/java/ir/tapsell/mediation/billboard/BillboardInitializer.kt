/*
 * Creates the billboard component from the registered core component and registers it under its
 * own class. It throws TapsellException if the core has not been registered, so the core must
 * initialize first.
 */
package ir.tapsell.mediation.billboard

import android.content.Context
import ir.tapsell.mediation.billboard.internal.BillboardComponent
import ir.tapsell.mediation.core.di.CoreComponent
import ir.tapsell.mediation.core.internal.*
import ir.tapsell.mediation.core.internal.init.TapsellComponentInitializer

class BillboardInitializer : TapsellComponentInitializer() {
    override fun initialize(context: Context) {
        val core = TapsellInternals.getComponent(CoreComponent::class.java)
            ?: throw TapsellException("Billboard needs the core to be initialized first")
        TapsellInternals.registerComponent("Billboard", BillboardComponent::class.java, BillboardComponent(core))
    }
}
