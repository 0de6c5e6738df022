// Stand-in for the crash-report client (no such service is rebuilt): it keeps the data providers.
package ir.tapsell.mediation.internal

internal class SentryReporter {
    val dataProviders = mutableListOf<SentryDataProvider>()

    fun registerDataProvider(provider: SentryDataProvider) {
        dataProviders += provider
    }
}
