/*
 * Converts a map of waterfall responses keyed by ad id into Waterfall objects and hands the whole
 * map to the callback in one call. Each entry keeps its response id and expiry, and its ad configs
 * are mapped through the repository.
 */
package ir.tapsell.mediation.internal

import ir.tapsell.mediation.ad.waterfall.Waterfall
import ir.tapsell.mediation.network.model.WaterfallResponse

internal class WaterfallsMapper(
    private val callback: WaterfallsCallback,
    private val repository: AdNetworkRepository
) : (Map<String, WaterfallResponse>) -> Unit {
    override fun invoke(response: Map<String, WaterfallResponse>) {
        // LinkedHashMap keeps the input's iteration order and is sized up front to the response
        // count.
        val result = LinkedHashMap<String, Waterfall>(response.size)
        response.forEach {
            // The map key serves both as the result key and as the Waterfall's ad id.
            result[it.key] =
                Waterfall(
                    it.value.id,
                    it.key,
                    it.value.expiry(),
                    repository.mapAdConfigs(it.value.adConfigs())
                )
        }
        callback(result)
    }
}
