/*
 * A fetched waterfall: its ids, an expiry value and its ad-network configs.
 */
package ir.tapsell.mediation.ad.waterfall

import ir.tapsell.mediation.adnetwork.AdNetworkAdConfig

class Waterfall(val id: String, val adId: String, val expiry: Long, val adConfigs: List<AdNetworkAdConfig>)
