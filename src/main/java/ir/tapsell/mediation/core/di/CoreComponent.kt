/*
 * The dependencies the core exposes to other components: context, config, JSON, service creation
 * and app info. MediatorComponent and BillboardComponent build their parts from it.
 */
package ir.tapsell.mediation.core.di

import android.content.Context
import ir.tapsell.mediation.core.internal.CoreConfig
import ir.tapsell.mediation.core.moshi.TapsellMoshi
import ir.tapsell.mediation.core.network.ServiceGenerator
import ir.tapsell.mediation.core.utils.ApplicationInfoHelper

interface CoreComponent {
    fun context(): Context
    fun config(): CoreConfig
    fun moshi(): TapsellMoshi
    fun serviceGenerator(): ServiceGenerator
    fun applicationInfoHelper(): ApplicationInfoHelper
}
