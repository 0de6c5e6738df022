/*
 * Wires the mediator: one repository, config fetcher and set of relays are built from the core and
 * shared by the providers. Readiness is tracked as two steps in a MultiStepActionStateHolder.
 * AdNetworkConfigCallback sets step 0 after applying configs and WaterfallConfigCallback sets step
 * 1, each fed a config-fetch result, and MediatorReadyCallback logs the outcome. Proxies come from
 * the "proxies" config key, and reports gather in ReportManager until ReportTask sends them from
 * the cpu thread.
 */
package ir.tapsell.mediation.internal

import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import ir.tapsell.mediation.*
import ir.tapsell.mediation.ad.waterfall.Waterfall
import ir.tapsell.mediation.adnetwork.AdNetwork
import ir.tapsell.mediation.adnetwork.config.AdNetworkConfig
import ir.tapsell.mediation.core.di.CoreComponent
import ir.tapsell.mediation.core.internal.*
import ir.tapsell.mediation.core.internal.log.Tlog
import ir.tapsell.mediation.core.internal.task.TaskScheduler
import ir.tapsell.mediation.core.moshi.TapsellMoshi
import ir.tapsell.mediation.core.utils.MultiStepActionStateHolder
import ir.tapsell.mediation.core.utils.common.*
import ir.tapsell.mediation.network.model.*
import kotlinx.coroutines.*
import retrofit2.*
import retrofit2.http.*
import java.io.IOException
import java.net.*
import java.util.concurrent.*

internal class MediatorComponent(core: CoreComponent) {
    // add() places the polymorphic factory ahead of the core's last-added Kotlin factory, so it
    // handles RawAdNetworkAdConfig; the core's own Moshi stays unchanged.
    private val moshi = TapsellMoshi(core.moshi().moshi.newBuilder().add(RawAdNetworkAdConfig.jsonAdapterFactory).build())
    private val repository = AdNetworkRepository(
        NetworkInfoHelper(core.context()),
        SimInfoHelper(core.context()),
        core.applicationInfoHelper(),
        core.config(),
        moshi,
        core.serviceGenerator()
    )
    private val configFetcher = ConfigFetcher(repository)
    private val lifecycle = MediatorLifecycle()
    private val relays = MediatorRelays()
    private val proxyManager = ProxyManager(core.config())
    private val sentryDataProvider = SentryDataProvider(SentryReporter())
    private val adNetworkConfigProvider = AdNetworkConfigProvider(configFetcher, lifecycle)
    private val waterfallProvider = WaterfallProvider(configFetcher, lifecycle, repository)
    private val adStateHolder = AdStateHolder(EventSource(relays))
    private val reportManager = ReportManager(core.config(), relays, TaskScheduler(), repository.adNetworkApi)

    fun proxyManager() = proxyManager
    fun sentryDataProvider() = sentryDataProvider
    fun adNetworkConfigProvider() = adNetworkConfigProvider
    fun waterfallProvider() = waterfallProvider
    fun adStateHolder() = adStateHolder
    fun reportManager() = reportManager
    fun mediatorLifecycle() = lifecycle
}

internal class MediatorLifecycle {
    /** Step 0: ad-network configs applied; 1: waterfall provider. */
    val readiness = MultiStepActionStateHolder(2)
}

/**
 * This reads mediatorComponent, so it must run after the initializer has assigned it. After a
 * failed config fetch, the logged map may be empty.
 */
internal class MediatorReadyCallback(private val initializer: MediatorInitializer) : (Boolean) -> Unit {
    override fun invoke(ready: Boolean) {
        val adNetworks = "AdNetworks" to initializer.mediatorComponent.adNetworkConfigProvider().configs.values
        if (ready) Tlog.trace(LogTag.T_MEDIATOR, "Mediator is ready", adNetworks)
        else Tlog.warn(LogTag.T_MEDIATOR, "Mediator is not ready", adNetworks)
    }
}

internal class SentryDataProvider(val reporter: SentryReporter)

/**
 * runBlocking blocks the calling thread. The timeout key is in milliseconds, so "5000" allows 5 s;
 * without the key it defaults to 10 s.
 */
internal class ConfigLazyInitializer(private val repository: AdNetworkRepository, private val tapsellConfig: CoreConfig) :
    () -> Result<List<AdNetworkConfig>> {
    override fun invoke() = runBlocking {
        val timeout = tapsellConfig.getTime("adNetworkConfigFetchTimeout", Time(10, TimeUnit.SECONDS))
        // When time runs out, withTimeoutOrNull cancels the fetch and yields null, which becomes a
        // failure Result.
        withTimeoutOrNull(timeout.toMillis()) { repository.fetchAdNetworkConfigs() }
            ?: Result.failure(TapsellException("Timed out fetching enabled adnetworks config"))
    }
}

/**
 * Reads the repository's lazy config on the single cpu thread and calls back there, so any wait in
 * that read delays every other cpu task.
 */
internal class ConfigFetcher(private val repository: AdNetworkRepository) {
    fun waitForConfigFetchResult(callback: (Result<List<AdNetworkConfig>>) -> Unit) =
        cpuExecutor { callback(repository.configLazy.value) }
}

internal class AdNetworkConfigProvider(val configFetcher: ConfigFetcher, val lifecycle: MediatorLifecycle) {
    val pendingConfigs = mutableListOf<AdNetworkConfig>()
    val configs = mutableMapOf<AdNetwork.Name, AdNetworkConfig>()

    /**
     * Configs are keyed by network name, so a later entry for the same name replaces an earlier
     * one: [A id1, A id2] leaves A mapped to id2.
     */
    fun applyConfigs(list: List<AdNetworkConfig>) = list.forEach { configs[it.name] = it }
}

internal class AdNetworkConfigCallback(private val provider: AdNetworkConfigProvider) :
    (Result<List<AdNetworkConfig>>) -> Unit {
    override fun invoke(result: Result<List<AdNetworkConfig>>) {
        result.onSuccess { provider.applyConfigs(it) }
            .onFailure { Tlog.error(LogTag.T_MEDIATOR, "Could not get ad network configs", it) }
        // Step 0 is reported whether or not the fetch succeeded, so readiness can still complete.
        provider.lifecycle.readiness.reportStep(0, result.isSuccess)
    }
}

internal class WaterfallProvider(val configFetcher: ConfigFetcher, val lifecycle: MediatorLifecycle, private val repository: AdNetworkRepository) {
    /**
     * Runs asynchronously; on failure the error is only logged, and callback is never called.
     */
    fun getWaterfall(adId: String, callback: WaterfallCallback) =
        repository.adNetworkApi.fetchWaterfall(request(listOf(adId)))
            .callBy(WaterfallFetchCallback(callback, adId, repository), ::logError)

    fun getWaterfalls(adIds: List<String>, callback: WaterfallsCallback) =
        repository.adNetworkApi.fetchWaterfalls(request(adIds))
            .callBy(WaterfallsMapper(callback, repository), ::logError)

    /**
     * Built per call, so the network type and operator reflect the moment of the request.
     */
    private fun request(adIds: List<String>) = WaterfallRequest(
        adIds,
        TapsellInternals.mediationApplicationId,
        repository.applicationInfoHelper.packageName,
        repository.networkInfoHelper.networkType,
        repository.simInfoHelper.operatorName
    )

    private fun logError(error: Throwable) = Tlog.error(LogTag.T_MEDIATOR, "Could not get waterfall", error)
}

internal class WaterfallConfigCallback(private val provider: WaterfallProvider) : (Result<List<AdNetworkConfig>>) -> Unit {
    override fun invoke(result: Result<List<AdNetworkConfig>>) = provider.lifecycle.readiness.reportStep(1, result.isSuccess)
}

/**
 * A proxy selector driven by config. proxies is replaced as a whole list, so select sees either
 * the old list or the new one.
 */
internal class ProxyManager(val config: CoreConfig) : ProxySelector() {
    var proxies = emptyList<Proxy>()
    var defaultProxySelector: ProxySelector? = null

    init {
        updateProxies()
    }

    fun updateProxies() {
        // Parses comma-separated host:port entries: "a:80, ,b:8080" yields HTTP proxies a:80 and
        // b:8080, with the blank entry dropped and spaces trimmed.
        proxies = config.getString("proxies", "").split(",").filter { it.isNotBlank() }.map {
            val (host, port) = it.trim().split(":")
            // The address is created unresolved, so no DNS lookup happens during parsing.
            Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port.toInt()))
        }
    }

    /**
     * Configured proxies win; otherwise the default selector decides, and without one the
     * connection goes direct.
     */
    override fun select(uri: URI): List<Proxy> =
        proxies.ifEmpty { defaultProxySelector?.select(uri) ?: listOf(Proxy.NO_PROXY) }

    override fun connectFailed(uri: URI, address: SocketAddress, error: IOException) {
        defaultProxySelector?.connectFailed(uri, address, error)
    }
}

/**
 * Matches the listener type of CoreConfig.onConfigUpdate; each call re-parses the proxies from the
 * current config.
 */
internal class ProxyConfigListener(private val manager: ProxyManager) : () -> Unit {
    override fun invoke() = manager.updateProxies()
}

typealias WaterfallCallback = (Waterfall) -> Unit
typealias WaterfallsCallback = (Map<String, Waterfall>) -> Unit

/**
 * fetchEnabledConfigs is a suspend call that returns Response, so HTTP errors arrive as a response
 * rather than an exception. The Call methods are used through callBy.
 */
interface AdNetworkApi {
    @GET("adnetworks")
    suspend fun fetchEnabledConfigs(@Query("applicationId") applicationId: String): Response<EnabledConfigsResponse>

    @POST("waterfall")
    fun fetchWaterfall(@Body request: WaterfallRequest): Call<WaterfallResponse>

    @POST("waterfalls")
    fun fetchWaterfalls(@Body request: WaterfallRequest): Call<Map<String, WaterfallResponse>>

    @POST("reports")
    fun sendReports(@Body reports: List<MediationReport>): Call<Unit>
}

internal class NetworkInfoHelper(private val context: Context) {
    val networkType: String
        get() = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .activeNetworkInfo?.typeName ?: "NONE"
}

internal class SimInfoHelper(private val context: Context) {
    val operatorName: String?
        get() = (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simOperatorName
}

data class AdState(val adId: String, val state: String)

class MediationReport(val type: String, val value: String)

/**
 * PublishRelays never terminate and replay nothing, so subscribers see only events sent after they
 * subscribe.
 */
internal class MediatorRelays {
    val adStates: PublishRelay<AdState> = PublishRelay.create()
    val groups: PublishRelay<String> = PublishRelay.create()
    val errors: PublishRelay<String> = PublishRelay.create()
}

internal class EventSource(val source: MediatorRelays)

internal class AdStateHolder(val eventSource: EventSource) {
    val states = ConcurrentHashMap<String, AdState>()
}

internal class AdStateSubscriber(private val holder: AdStateHolder) : (AdState) -> Unit {
    /**
     * Overwrites any earlier state for the same ad id.
     */
    override fun invoke(state: AdState) = holder.states.set(state.adId, state)
}

internal class ReportManager(val config: CoreConfig, val relays: MediatorRelays, val taskScheduler: TaskScheduler, private val api: AdNetworkApi) {
    val reportEvents: PublishRelay<MediationReport> = PublishRelay.create()
    val pendingReports = CopyOnWriteArrayList<MediationReport>()

    fun addReport(report: MediationReport) {
        // The report is added to the pending list before the event is emitted, so a subscriber
        // reacting to the event will find it there.
        pendingReports += report
        reportEvents.accept(report)
    }

    fun sendReports() {
        // Takes a snapshot, so reports added during the request stay pending. On success only the
        // snapshot's instances are removed, by identity; on failure everything stays for the next
        // send.
        val reports = pendingReports.toList()
        api.sendReports(reports).callBy(
            { pendingReports.removeAll(reports.toSet()) },
            { Tlog.error(LogTag.T_MEDIATOR, "Could not send reports", it) }
        )
    }
}

internal fun <T> Observable<T>.throttleLast(time: Time): Observable<T> = throttleLast(time.value, time.unit)

/**
 * Example: count 3 over 7 items emits two lists of 3, and the last item is emitted only if the
 * source completes.
 */
internal fun <T> Observable<T>.emitEvery(count: Int): Observable<List<T>> = buffer(count)

internal open class ReportThrottleSubscriber(private val manager: ReportManager) : (Any) -> Unit {
    // Ignores the item and queues ReportTask on the cpu thread.
    override fun invoke(item: Any) = manager.taskScheduler.scheduleTask(ReportTask)
}

internal class ReportBulkSubscriber(manager: ReportManager) : ReportThrottleSubscriber(manager)

/**
 * Wraps each event string as a report of the given type, "group" by default.
 */
internal open class ReportGroupSubscriber(private val manager: ReportManager, private val type: String = "group") :
    (String) -> Unit {
    override fun invoke(event: String) = manager.addReport(MediationReport(type, event))
}

internal class ReportErrorSubscriber(manager: ReportManager) : ReportGroupSubscriber(manager, "error")

internal object ReportTask : () -> Unit {
    /**
     * Throws NullPointerException when no MediatorComponent is registered.
     */
    override fun invoke() = TapsellInternals.getComponent(MediatorComponent::class.java)!!.reportManager().sendReports()
}
