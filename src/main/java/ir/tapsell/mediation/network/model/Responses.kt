/*
 * Plain holders for server JSON: enabled network configs, the waterfall request, and a waterfall
 * response with a lifetime.
 */
package ir.tapsell.mediation.network.model

class EnabledConfigsResponse(val configs: List<RawAdNetworkConfig>)

class RawAdNetworkConfig(val networkName: String, val id: String, val token: String?, val timeout: Long)

class WaterfallRequest(
    val adIds: List<String>,
    val applicationId: String,
    val packageName: String,
    val networkType: String,
    val operator: String?
)

/** [ttl] is how long the waterfall stays valid, in milliseconds. */
class WaterfallResponse(val id: String, val ttl: Long, val configs: List<RawAdNetworkAdConfig>) {
    /**
     * Read from the clock on each call, so a ttl of 60000 gives now plus one minute.
     */
    fun expiry() = System.currentTimeMillis() + ttl

    fun adConfigs() = configs
}
