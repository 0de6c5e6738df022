/*
 * Base for component initializers; each receives a Context in initialize.
 */
package ir.tapsell.mediation.core.internal.init

import android.content.Context

abstract class TapsellComponentInitializer {
    abstract fun initialize(context: Context)
}
