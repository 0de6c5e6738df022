/*
 * Robolectric tests that start the SDK against a local AdServer and check what it fetches, maps,
 * relays and posts. The core reads its settings from manifest metadata, which startCore writes
 * before each start, with apiBaseUrl pointing at the server. Each test registers the paths it
 * answers, and every other path gets a 404. receive turns callback APIs into blocking values, and
 * awaitCpu waits for work posted on the CPU executor, so each assertion runs after the
 * asynchronous step it checks. The tests read server.requests to see what was sent.
 */
package ir.tapsell.mediation

import adserver.AdServer
import android.os.Bundle
import android.util.Log
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import io.reactivex.Single
import ir.dorravo.notification.h.RxSchedulers
import ir.dorravo.notification.i.NotificationComponents
import ir.dorravo.notification.j.RawDownstreamMessage
import ir.dorravo.notification.messages.downstream.UpdateConfigMessage
import ir.tapsell.mediation.ad.waterfall.Waterfall
import ir.tapsell.mediation.adnetwork.AdNetworkAdConfig.Native
import ir.tapsell.mediation.billboard.BillboardInitializer
import ir.tapsell.mediation.billboard.internal.*
import ir.tapsell.mediation.billboard.tasks.CallbackReportPosterTask
import ir.tapsell.mediation.core.CoreInitializer
import ir.tapsell.mediation.core.di.CoreComponent
import ir.tapsell.mediation.core.internal.*
import ir.tapsell.mediation.internal.UnityCommunicator
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.net.ProxySelector
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

/**
 * A getter, so each access reads the application of the current Robolectric run instead of one
 * captured once.
 */
val app get() = RuntimeEnvironment.getApplication()
val server = AdServer()
/**
 * The `!!` throws if the core component has not been registered yet, that is, before a startCore
 * call.
 */
val core get() = TapsellInternals.getComponent(CoreComponent::class.java)!!

/**
 * apiBaseUrl and mediationApplicationId are appended after the caller's settings, so if a caller
 * passes either key, putString overwrites it with the fixed value.
 */
fun startCore(vararg settings: Pair<String, String>) = CoreInitializer().apply {
    val metaData = Bundle()
    for ((key, value) in settings.toList() + ("apiBaseUrl" to server.url) + ("mediationApplicationId" to "app-1")) {
        metaData.putString(key, value)
    }
    // The whole metadata bundle is replaced, so keys passed to an earlier startCore call do not
    // carry over into the next start.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData = metaData
    initialize(app)
}

/**
 * A fresh initializer on every call, so each call starts a new mediator component.
 */
internal fun startMediator() = MediatorInitializer().apply { initialize(app) }.mediatorComponent

/**
 * Turns a callback API into a blocking result. The queue's put is handed over as the callback, and
 * only the first value is returned. If nothing arrives within 10 seconds, poll gives null and `!!`
 * fails the test.
 */
fun <T> receive(request: ((T) -> Unit) -> Unit): T = LinkedBlockingQueue<T>().run {
    request(::put)
    poll(10, SECONDS)!!
}

/**
 * Returns once a task posted to cpuExecutor has run; the tests use it to wait for work they queued
 * there earlier.
 */
fun awaitCpu() = receive<Unit> { cpuExecutor { it(Unit) } }

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * JUnit makes a new test instance per method, so each test gets freshly started notification
     * components.
     */
    private val notifications = NotificationComponents().apply { start() }

    private fun accept(type: Int, vararg data: Pair<String, Any>) {
        notifications.downstreamRelay.rawMessages.accept(RawDownstreamMessage(type, mapOf(*data)))
        // Blocks until an item has passed through RxSchedulers.scheduler; the assertions that
        // follow rely on this to see the relay's handling finished.
        Single.just(0).observeOn(RxSchedulers.scheduler).blockingGet()
    }

    @Test
    fun coreStartUpRegistersAndAppliesTheRemoteConfig() {
        // No /config answer has been registered yet, so the fetch fails with a 404. The test
        // expects the built-in config to stay in place and one error log starting "Could not
        // fetch".
        val failed = startCore()
        awaitCpu()
        assertEquals(failed.tapsellConfigProvider.config, core.config())
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag(LogTag.T_CORE).single { it.msg.startsWith("Could not fetch") }.type)

        server.answer("/config", """{"mediationReportBulkCount": 3}""")
        val gate = LinkedBlockingQueue<Unit>()
        // Blocks the CPU executor until gate.put, so the update listener below is registered
        // before the fetched config is applied.
        cpuExecutor(gate::take)
        val config = startCore().tapsellConfigProvider.config
        var updates = 0
        config.onConfigUpdate { updates++ }
        gate.put(Unit)
        awaitCpu()
        // The server's 3 replaces the default of 10, and the listener fired exactly once.
        assertEquals(3 to 1, config.getInteger("mediationReportBulkCount", 10) to updates)
        // The user id stays the same across starts.
        assertEquals(failed.userIdProvider.userId, startCore().userIdProvider.userId)
    }

    @Test
    fun adNetworkConfigsAreFetchedForTheApplication() {
        startCore()
        // Each call starts a new mediator and waits for its config fetch result.
        val fetch = { receive { startMediator().adNetworkConfigProvider().configFetcher.waitForConfigFetchResult(it) } }
        // With /adnetworks unanswered, the server's 404 becomes a failed result with this message.
        assertEquals("Error fetching enabled adnetworks config: 404 - Client Error", fetch().exceptionOrNull()?.message)
        server.answer("/adnetworks", """{"configs": [{"networkName": "AdMob", "id": "a", "timeout": 5},
            {"networkName": "Other", "id": "b", "token": "t", "timeout": 6}]}""")
        val configs = fetch().getOrThrow().map { "${it.name} ${it.id} ${it.token} ${it.timeout}" }
        // The unrecognised name "Other" maps to Unknown, and a missing token is read as null.
        assertEquals("[AdMob a null 5, Unknown b t 6]", "$configs")
        // The application id comes from the manifest metadata and is sent as a query parameter;
        // AdServer records the path together with its query.
        assertEquals("/adnetworks?applicationId=app-1", server.requests.last().first)
    }

    @Test
    fun waterfallsAreMappedPerAdInOrder() {
        val config = { type: String, name: String -> """{"type": "$type", "networkName": "$name", "id": "i", "timeout": 5, "layout": "L"}""" }
        // /waterfalls answers a batch keyed by ad id, while /waterfall below answers a single ad.
        server.answer("/waterfalls", """{"ad1": {"id": "w1", "ttl": 60000, "configs": [${config("Native", "AdMob")}, ${config("Rewarded", "X")}]},
            "ad2": {"id": "w2", "ttl": 60000, "configs": [${config("Banner", "AppLovin")}]}}""")
        server.answer("/waterfall", """{"id": "w3", "ttl": 60000, "configs": [${config("PreRoll", "AdMob")}]}""")
        startCore()
        val provider = startMediator().waterfallProvider()
        val describe = { it: Waterfall ->
            "${it.id} ${it.adId} " +
                it.adConfigs.map { "${it.javaClass.simpleName} ${it.name} ${(it as? Native)?.layout}" }
        }
        val waterfalls = receive { provider.getWaterfalls(listOf("ad1", "ad2"), it) }.values.map(describe)
        // Waterfalls keep the requested ad order and the order of their configs. "X" maps to
        // Unknown, and only the Native config carries a layout.
        assertEquals("[w1 ad1 [Native AdMob L, Rewarded Unknown null], w2 ad2 [Banner AppLovin null]]", "$waterfalls")
        assertEquals(true, server.requests.any { """{"adIds":["ad1","ad2"],"applicationId":"app-1"""" in it.second })
        // The single response has no adId, so the expected "ad3" comes from the request.
        assertEquals("w3 ad3 [PreRoll AdMob null]", describe(receive { provider.getWaterfall("ad3", it) }))
    }

    @Test
    fun configUpdatesPassTheRelayByTypeAndOutliveAMessageThatFailsToParse() {
        val handled = mutableListOf<Any>()
        // The parser result goes to the first handler and failures go to the second, so both kinds
        // of outcome land in handled.
        notifications.downstreamRelay.subscribe(UpdateConfigMessage.parser, { handled += it.updates }) { handled += it }
        val changes = notifications.configStore.changes.test()
        accept(60, "updates" to "none")
        accept(61, "updates" to mapOf("b" to "2"))
        accept(60, "updates" to mapOf("a" to "1"), "removes" to listOf("a"))
        // The expected results: the unparsable "none" message reaches the error handler, type 61
        // reaches neither handler, and the valid message's update is kept in the store.
        assertEquals("[{updates=none}, {a=1}] {a=ConfigChange(type=0, key=a, value=1)}", "$handled ${notifications.configStore.store}")
        // The third message emits its update and then a removal of the same key.
        assertEquals("[ConfigChange(type=0, key=a, value=1), ConfigChange(type=1, key=a, value=null)]", "${changes.values()}")
    }

    @Test
    fun deliveryReceiptIsQueuedOnlyForATrackId() {
        accept(1, "request_delivery" to true, "track_id" to "m1")
        accept(1, "request_delivery" to true)
        accept(1, "request_delivery" to true, "track_id" to "")
        accept(1, "request_delivery" to "true", "track_id" to "m2")
        val queued = notifications.messageSender.courier.queue
        // Only the first message is queued; the ones with a missing track id, an empty track id or
        // the string "true" in place of a Boolean are dropped.
        assertEquals("[(TrackNotification(status=Delivery, originalMessageId=m1), WHENEVER)]", "$queued")
    }

    @Test
    fun failedShowsReachUnityAsJson() {
        val sent = mutableListOf<String>()
        // The lambda becomes a UnityGateway because that is a fun interface.
        val unity = UnityCommunicator({ method, json -> sent += "$method $json" }, CoreDaggerComponent(app).moshi())
        unity.sendFailedShow("ad1", "No fill")
        unity.sendFailedShow("ad2", "Timed out")
        // Each failure is sent under OnFailedShow, with its fields serialized in declaration
        // order.
        assertEquals("""[OnFailedShow {"adId":"ad1","message":"No fill"}, OnFailedShow {"adId":"ad2","message":"Timed out"}]""", "$sent")
    }
}

@RunWith(RobolectricTestRunner::class)
class MediatorStartTest {
    @Test
    fun startUpGetsReadyReportsEventsAndInstallsTheProxyOnlyWhenEnabled() {
        // Starting the mediator before the core throws TapsellException.
        assertThrows(TapsellException::class.java) { startMediator() }
        server.answer("/adnetworks", """{"configs": [{"networkName": "AdMob", "id": "a", "timeout": 5}]}""")
        server.answer("/reports", "{}")
        // A bulk count of 2 lets the two reports below fill one batch.
        startCore("mediationReportBulkCount" to "2", "proxies" to "127.0.0.1:9")
        // The selector is saved before start, to show that the proxy is not installed while
        // proxyEnabled is unset.
        val defaultSelector = ProxySelector.getDefault()
        val mediator = startMediator()
        assertEquals(true, receive { mediator.mediatorLifecycle().readiness.wait(it) })
        assertEquals("[AdMob] true", "${mediator.adNetworkConfigProvider().configs.keys} ${defaultSelector == ProxySelector.getDefault()}")

        val reports = mediator.reportManager()
        reports.relays.groups.accept("g1")
        reports.relays.errors.accept("e1")
        // Polls for up to 50 × 100 ms = 5 s until the pending reports have been posted.
        repeat(50) { if (reports.pendingReports.isNotEmpty()) Thread.sleep(100) }
        assertEquals("""[] [{"type":"group","value":"g1"},{"type":"error","value":"e1"}]""", "${reports.pendingReports} ${server.requests.last().second}")

        core.config().update(mapOf("proxyEnabled" to true))
        val proxyManager = startMediator().proxyManager()
        awaitCpu()
        // Once proxyEnabled is set, a newly started mediator installs its proxy manager as the
        // default selector after its CPU work has run.
        assertEquals(proxyManager, ProxySelector.getDefault())
        ProxySelector.setDefault(defaultSelector)
    }
}

@RunWith(RobolectricTestRunner::class)
class CallbackReportPosterTaskTest {
    @Test
    fun pendingReportsArePostedInChunks() {
        val path = "/billboard/callback-reports"
        // Builds a new task on every run.
        val run = { CallbackReportPosterTask(app, WorkerParameters()).doWork() }
        // Before the core is started, the task reports failure.
        assertEquals(Result.FAILURE, run())
        startCore("callbackReportRequestChunkCount" to "2")
        BillboardInitializer().initialize(app)
        val store = CallbackReportStoreProvider.getStore()
        assertEquals(Result.SUCCESS, run())

        server.answer(path, "{}")
        repeat(5) { store.addReport(CallbackReport("ad$it", "click")) }
        assertEquals(Result.SUCCESS, run())
        // Five reports in chunks of 2 go out as three posts (2, 2, 1), and the store is left
        // empty.
        assertEquals("3 []", "${server.requests.count { it.first == path }} ${store.pendingReports}")

        // Any chunk whose body contains ad7 gets a 500.
        server.answers[path] = { MockResponse().setResponseCode(if ("ad7" in it) 500 else 200) }
        (5..7).forEach { store.addReport(CallbackReport("ad$it", "click")) }
        assertEquals(Result.FAILURE, run())
        // ad5 and ad6 post together while ad7's chunk fails, so the run fails and only ad7 remains
        // pending.
        assertEquals(listOf("ad7"), store.pendingReports.map { it.adId })
    }
}

/** The README's example app. */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        server.answer("/config", "{}")
        server.answer("/adnetworks", """{"configs": [{"networkName": "AdMob", "id": "admob-1", "timeout": 5000},
            {"networkName": "UnityAds", "id": "unity-1", "timeout": 5000}]}""")
        startCore()
        val mediator = MediatorInitializer().apply { initialize(app) }
        BillboardInitializer().initialize(app)
        // Nothing is asserted here, but receive fails the test if readiness is not signalled
        // within 10 seconds.
        receive { mediator.mediatorComponent.mediatorLifecycle().readiness.wait(it) }
    }
}
