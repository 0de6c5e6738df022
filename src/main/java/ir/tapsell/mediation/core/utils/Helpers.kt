/*
 * Captures the app package name at construction. It also checks whether one specific package is
 * installed, treating a failed getPackageInfo as absent.
 */
package ir.tapsell.mediation.core.utils

import android.content.Context

class ApplicationInfoHelper(context: Context) {
    val packageName: String = context.packageName
}

class GoogleServicesHelper(private val context: Context) {
    val isGooglePlayServicesAvailable
        get() = runCatching { context.packageManager.getPackageInfo("com.google.android.gms", 0) }.isSuccess
}
