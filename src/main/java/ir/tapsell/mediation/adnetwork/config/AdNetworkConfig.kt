/*
 * An ad network's enabled config: name, id, optional token and timeout.
 */
package ir.tapsell.mediation.adnetwork.config

import ir.tapsell.mediation.adnetwork.AdNetwork

data class AdNetworkConfig(val name: AdNetwork.Name, val id: String, val token: String?, val timeout: Long)
