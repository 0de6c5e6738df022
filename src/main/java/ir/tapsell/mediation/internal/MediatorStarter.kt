/*
 * Starts the mediator by wiring its components in turn when invoked. It installs the proxy manager
 * as the JVM-wide proxy selector when enabled and registers the Sentry data provider. It then
 * applies pending ad-network configs and makes both the config provider and the waterfall provider
 * wait for the config fetch result. It also subscribes the ad state holder and the report manager
 * to their event streams. Finally, it waits for mediator readiness.
 */
package ir.tapsell.mediation.internal

import ir.tapsell.mediation.LogTag
import ir.tapsell.mediation.MediatorInitializer
import ir.tapsell.mediation.core.internal.log.Tlog
import ir.tapsell.mediation.core.utils.common.minutes
import ir.tapsell.mediation.core.utils.common.rx.justDo
import java.net.ProxySelector

internal class MediatorStarter(private val initializer: MediatorInitializer) : () -> Unit {
    override fun invoke() {
        initializer.mediatorComponent.proxyManager().apply {
            // Registered before the check below, so later config updates reach the listener even
            // when the proxy is off now.
            config.onConfigUpdate(ProxyConfigListener(this))
            // Needs both proxyEnabled, which defaults to false, and a non-empty proxy list.
            if (config.getBoolean("proxyEnabled", false) && proxies.isNotEmpty()) {
                try {
                    // The previous default is stored on the manager before it is replaced.
                    defaultProxySelector = ProxySelector.getDefault()
                    Tlog.trace(
                        LogTag.T_PROXY,
                        "Setting proxy selector.",
                        "HasDefault" to (defaultProxySelector != null),
                        "Proxies" to proxies.toString()
                    )
                    // Can throw, for example a SecurityException; the catch logs it and the prior
                    // selector stays in place.
                    ProxySelector.setDefault(this)
                } catch (e: Exception) {
                    Tlog.error(LogTag.T_PROXY, "Error trying to set default proxy selector", e)
                }
            }
        }

        initializer.mediatorComponent.sentryDataProvider().apply dataProvider@{
            reporter.registerDataProvider(this@dataProvider)
        }

        initializer.mediatorComponent.adNetworkConfigProvider().apply configProvider@{
            // Configs queued before start are applied first; fetched configs arrive later through
            // the callback.
            if (pendingConfigs.isNotEmpty()) {
                applyConfigs(pendingConfigs)
            }
            configFetcher.waitForConfigFetchResult(AdNetworkConfigCallback(this@configProvider))
        }

        initializer.mediatorComponent.waterfallProvider().apply waterfallProvider@{
            configFetcher.waitForConfigFetchResult(WaterfallConfigCallback(this@waterfallProvider))
        }
        initializer.mediatorComponent.adStateHolder().apply stateHolder@{
            eventSource.source.adStates.justDo(null, AdStateSubscriber(this@stateHolder))
        }
        initializer.mediatorComponent.reportManager().apply reportManager@{
            // Sends reports at most once per configured interval, 15 minutes by default, with a
            // second stream keyed to a bulk count of 10 by default.
            reportEvents.throttleLast(
                config.getTime("mediationReportInterval", minutes(15))
            ).justDo(null, ReportThrottleSubscriber(this@reportManager))

            reportEvents.emitEvery(
                config.getInteger("mediationReportBulkCount", 10)
            ).justDo(null, ReportBulkSubscriber(this@reportManager))

            relays.groups.justDo(null, ReportGroupSubscriber(this@reportManager))
            relays.errors.justDo(null, ReportErrorSubscriber(this@reportManager))

            // Reports left pending are rescheduled right away instead of waiting for new events.
            if (pendingReports.isNotEmpty()) {
                taskScheduler.scheduleTask(ReportTask)
            }
        }

        initializer.mediatorComponent.mediatorLifecycle().apply lifecycle@{
            readiness.wait(MediatorReadyCallback(initializer))
        }
    }
}
