/*
 * Turns one fetched waterfall response into a Waterfall for the given ad id, keeping the response
 * id and expiry. It maps raw ad configs through the repository, so unknown networks become
 * Unknown, then passes the result on.
 */
package ir.tapsell.mediation.internal

import ir.tapsell.mediation.ad.waterfall.Waterfall
import ir.tapsell.mediation.network.model.WaterfallResponse

internal class WaterfallFetchCallback(
    private val callback: WaterfallCallback,
    private val adId: String,
    private val repository: AdNetworkRepository
) : (WaterfallResponse) -> Unit {
    override fun invoke(response: WaterfallResponse) {
        callback(
            Waterfall(
                response.id,
                adId,
                response.expiry(),
                repository.mapAdConfigs(response.adConfigs())
            )
        )
    }
}
