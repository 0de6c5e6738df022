/*
 * Turns raw waterfall ad configs from the server into typed ad configs, and runs the fetch of
 * enabled ad-network configs. It holds the network, SIM and application info helpers together with
 * an API client built from the core config. Waterfall callbacks call mapAdConfigs.
 * fetchAdNetworkConfigs hands the work to FetchAdNetworkConfigs, which reads adNetworkApi through
 * this repository.
 */
package ir.tapsell.mediation.internal

import ir.tapsell.mediation.LogTag
import ir.tapsell.mediation.adnetwork.AdNetwork
import ir.tapsell.mediation.adnetwork.AdNetworkAdConfig
import ir.tapsell.mediation.core.apiBaseUrl
import ir.tapsell.mediation.core.internal.CoreConfig
import ir.tapsell.mediation.core.internal.log.Tlog
import ir.tapsell.mediation.core.moshi.TapsellMoshi
import ir.tapsell.mediation.core.network.ServiceGenerator
import ir.tapsell.mediation.core.utils.ApplicationInfoHelper
import ir.tapsell.mediation.network.model.RawAdNetworkAdConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AdNetworkRepository(
    @PublishedApi internal val networkInfoHelper: NetworkInfoHelper,
    @PublishedApi internal val simInfoHelper: SimInfoHelper,
    @PublishedApi internal val applicationInfoHelper: ApplicationInfoHelper,
    tapsellConfig: CoreConfig,
    moshi: TapsellMoshi,
    serviceGenerator: ServiceGenerator
) {
    /**
     * Passed to Kotlin lazy, so the initializer, given this repository and the config, runs on the
     * first read of value and not at construction; the default lazy mode runs it only once, even
     * across threads.
     */
    internal val configLazy = lazy(ConfigLazyInitializer(this, tapsellConfig))

    /**
     * Output keeps input order with exactly one entry per input, so an empty list gives an empty
     * ArrayList; unknown network names are kept as Unknown entries rather than dropped.
     */
    internal fun mapAdConfigs(configs: List<RawAdNetworkAdConfig>): ArrayList<AdNetworkAdConfig> {
        val waterfallAdConfigs = ArrayList<AdNetworkAdConfig>()
        configs.forEach {
            // Matches the enum constant name exactly and case-sensitively, so a name that differs
            // only in case counts as unknown.
            val adNetworkName = AdNetwork.Name.values().find { name -> name.name == it.networkName }
            if (adNetworkName == null) {
                Tlog.warn(
                    LogTag.T_MEDIATOR,
                    "Unknown adNetwork name was received in waterfall",
                    "Name" to it.networkName
                )
            }
            val name = adNetworkName ?: AdNetwork.Name.Unknown

            // Used as an expression without an else, so the when must cover every
            // RawAdNetworkAdConfig subtype; only Native also carries a layout.
            val adConfig = when (it) {
                is RawAdNetworkAdConfig.Rewarded ->
                    AdNetworkAdConfig.Rewarded(
                        name,
                        it.id,
                        it.token,
                        it.timeout,
                        it.details
                    )
                is RawAdNetworkAdConfig.Interstitial ->
                    AdNetworkAdConfig.Interstitial(
                        name,
                        it.id,
                        it.token,
                        it.timeout,
                        it.details
                    )
                is RawAdNetworkAdConfig.AppOpen ->
                    AdNetworkAdConfig.AppOpen(
                        name,
                        it.id,
                        it.token,
                        it.timeout,
                        it.details
                    )
                is RawAdNetworkAdConfig.Native ->
                    AdNetworkAdConfig.Native(
                        name,
                        it.id,
                        it.token,
                        it.timeout,
                        it.details,
                        it.layout
                    )
                is RawAdNetworkAdConfig.Banner ->
                    AdNetworkAdConfig.Banner(
                        name,
                        it.id,
                        it.token,
                        it.timeout,
                        it.details
                    )
                is RawAdNetworkAdConfig.PreRoll ->
                    AdNetworkAdConfig.PreRoll(
                        name,
                        it.id,
                        it.token,
                        it.timeout,
                        it.details
                    )

            }
            waterfallAdConfigs.add(adConfig)
        }
        return waterfallAdConfigs
    }

    /**
     * Created eagerly at construction from the configured base URL, with Moshi handling JSON
     * conversion.
     */
    @PublishedApi
    internal val adNetworkApi: AdNetworkApi = serviceGenerator.createService(
        tapsellConfig.apiBaseUrl,
        AdNetworkApi::class.java,
        moshi
    )

    /**
     * Moves the call to the IO dispatcher and builds a fresh FetchAdNetworkConfigs on each call;
     * errors come back inside the Result instead of being thrown.
     */
    @PublishedApi
    internal suspend fun fetchAdNetworkConfigs() =
        withContext(Dispatchers.IO) { FetchAdNetworkConfigs(this@AdNetworkRepository)() }
}
