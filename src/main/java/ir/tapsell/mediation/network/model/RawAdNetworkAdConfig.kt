/*
 * Mutable JSON-side ad configs, one subclass per format, decoded by a polymorphic Moshi factory
 * that MediatorComponent adds to its Moshi.
 */
package ir.tapsell.mediation.network.model

import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory
import ir.tapsell.mediation.adnetwork.Details

/** Read from JSON by its `type` label, the subtype's name. */
sealed class RawAdNetworkAdConfig {
    /**
     * These are lateinit, so reading networkName or id before the JSON sets them throws.
     */
    lateinit var networkName: String
    lateinit var id: String
    var token: String? = null
    var timeout = 0L
    var details: Details = null

    class Rewarded : RawAdNetworkAdConfig()
    class Interstitial : RawAdNetworkAdConfig()
    class AppOpen : RawAdNetworkAdConfig()
    class Native(val layout: String?) : RawAdNetworkAdConfig()
    class Banner : RawAdNetworkAdConfig()
    class PreRoll : RawAdNetworkAdConfig()

    companion object {
        /**
         * Example: "type":"Native" selects Native. A label not in this list makes Moshi throw
         * JsonDataException, since no default subtype is set.
         */
        val jsonAdapterFactory: PolymorphicJsonAdapterFactory<RawAdNetworkAdConfig> =
            listOf(Rewarded::class, Interstitial::class, AppOpen::class, Native::class, Banner::class, PreRoll::class)
                .fold(PolymorphicJsonAdapterFactory.of(RawAdNetworkAdConfig::class.java, "type")) { factory, type ->
                    factory.withSubtype(type.java, type.simpleName!!)
                }
    }
}
