/*
 * Provides the core runtime: a class-keyed component registry, one background thread, a key-value
 * config with change listeners, and the component that builds the shared JSON, HTTP and config
 * objects. At startup, CoreDaggerComponent.inject fills an initializer. CoreInitTask then sets the
 * log handler, checks WorkManager, merges the server config over the manifest meta-data, and logs
 * the user id and package. Failures of the WorkManager check and the config fetch are logged
 * rather than thrown.
 */
package ir.tapsell.mediation.core.internal

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.work.WorkManager
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import io.reactivex.plugins.RxJavaPlugins
import ir.tapsell.mediation.LogTag
import ir.tapsell.mediation.core.*
import ir.tapsell.mediation.core.di.CoreComponent
import ir.tapsell.mediation.core.internal.log.Tlog
import ir.tapsell.mediation.core.moshi.TapsellMoshi
import ir.tapsell.mediation.core.network.ServiceGenerator
import ir.tapsell.mediation.core.user.UserIdProvider
import ir.tapsell.mediation.core.utils.*
import ir.tapsell.mediation.core.utils.common.Time
import retrofit2.Call
import retrofit2.http.GET
import java.util.concurrent.*

class TapsellException(message: String) : Exception(message)

class LogHandler {
    fun log(level: Int, tag: String, line: String) = Log.println(level, tag, line)
}

object TapsellInternals {
    /**
     * Entries are keyed by the class passed at registration, so lookups must pass that same class,
     * not a supertype.
     */
    private val components = ConcurrentHashMap<Class<*>, Any>()

    fun <T : Any> registerComponent(name: String, type: Class<T>, component: T) {
        components[type] = component
        Tlog.trace(LogTag.T_CORE, "Component registered", "Name" to name)
    }

    fun <T> getComponent(type: Class<T>): T? = type.cast(components[type])

    val mediationApplicationId
        get() = getComponent(CoreComponent::class.java)?.config()?.getString("mediationApplicationId", "").orEmpty()
}

object CoreSetup {
    /**
     * Errors that RxJava cannot deliver go to the log instead of RxJava's default handling, which
     * passes them to the thread's uncaught-exception handler.
     */
    fun setup() = RxJavaPlugins.setErrorHandler { Tlog.error(LogTag.T_CORE, "Error in a stream", it) }
}

/**
 * One thread, so queued tasks run one at a time in submission order, and a long task delays every
 * later one.
 */
private val cpu = Executors.newSingleThreadExecutor { Thread(it, "tapsell-cpu").apply { isDaemon = true } }

fun cpuExecutor(task: () -> Unit) = cpu.execute(task)

class CoreInitTask(private val initializer: CoreInitializer) : () -> Unit {
    override fun invoke() = with(initializer) {
        // The handler is set first because Tlog drops every line while its handler is null.
        Tlog.handler = logHandler
        workerManagerInitChecker.check()
        // A failed fetch leaves the manifest meta-data values in place, and startup continues.
        runCatching { tapsellConfigProvider.fetchConfig() }.onFailure { Tlog.error(LogTag.T_CORE, "Could not fetch config", it) }
        val googleServices = googleServicesHelper.isGooglePlayServicesAvailable
        Tlog.trace(LogTag.T_CORE, "Core started", "UserId" to userIdProvider.userId, "Package" to applicationInfoHelper.packageName, "GooglePlayServices" to googleServices)
    }
}

class WorkerManagerInitChecker(private val context: Context) {
    fun check() {
        runCatching { WorkManager.getInstance(context) }
            .onFailure { Tlog.warn(LogTag.T_CORE, "WorkManager is not initialized", "Error" to it) }
    }
}

class CoreConfig {
    private val values = ConcurrentHashMap<String, Any>()
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    fun onConfigUpdate(listener: () -> Unit) = listeners.add(listener)

    fun update(newValues: Map<String, Any?>) {
        // A null value deletes the key, so a fetched null removes a key that came from meta-data.
        newValues.forEach { (key, value) -> if (value == null) values.remove(key) else values[key] = value }
        // Listeners run once per update, after all keys are applied, on the caller's thread.
        listeners.forEach { it() }
    }

    fun getString(key: String, default: String) = values[key]?.toString() ?: default
    /**
     * The value is parsed as a double and then truncated: "12.7" gives 12, and non-numeric text
     * gives the default.
     */
    fun getInteger(key: String, default: Int) = number(key)?.toInt() ?: default
    /**
     * Only the exact strings "true" and "false" count; "TRUE" or "1" falls back to the default.
     */
    fun getBoolean(key: String, default: Boolean) = values[key]?.toString()?.toBooleanStrictOrNull() ?: default

    /** Given in milliseconds. */
    fun getTime(key: String, default: Time) = number(key)?.let { Time(it.toLong(), TimeUnit.MILLISECONDS) } ?: default

    private fun number(key: String) = values[key]?.toString()?.toDoubleOrNull()
}

interface ConfigApi {
    @GET("config")
    fun fetchConfig(): Call<Map<String, Any?>>
}

class TapsellConfigProvider(context: Context, private val moshi: TapsellMoshi, private val serviceGenerator: ServiceGenerator) {
    val config = CoreConfig().apply {
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
            ?.let { data -> update(data.keySet().associateWith { data.get(it) }) }
    }

    fun fetchConfig() {
        // This is a blocking call, so it must run off the main thread. The base URL comes from
        // this same config, so manifest meta-data can set it.
        val response = serviceGenerator.createService(config.apiBaseUrl, ConfigApi::class.java, moshi).fetchConfig().execute()
        // A response without a body, such as a non-2xx reply, throws with its HTTP code and leaves
        // the config untouched.
        config.update(response.body() ?: throw TapsellException("Could not fetch config: ${response.code()}"))
    }
}

class CoreDaggerComponent(private val context: Context) : CoreComponent {
    private val moshi = TapsellMoshi(Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build())
    private val serviceGenerator = ServiceGenerator()
    private val applicationInfoHelper = ApplicationInfoHelper(context)
    private val configProvider = TapsellConfigProvider(context, moshi, serviceGenerator)

    override fun context() = context
    override fun config() = configProvider.config
    override fun moshi() = moshi
    override fun serviceGenerator() = serviceGenerator
    override fun applicationInfoHelper() = applicationInfoHelper

    /**
     * Fills the initializer's dependencies; the provider given here is the same one that backs
     * config().
     */
    fun inject(initializer: CoreInitializer) = with(initializer) {
        logHandler = LogHandler()
        workerManagerInitChecker = WorkerManagerInitChecker(context)
        googleServicesHelper = GoogleServicesHelper(context)
        applicationInfoHelper = this@CoreDaggerComponent.applicationInfoHelper
        userIdProvider = UserIdProvider(context)
        tapsellConfigProvider = configProvider
    }
}
