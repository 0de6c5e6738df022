/*
 * Typed ad-network configs, one subclass per ad format. All of them share a network name, an id,
 * an optional token, a timeout and optional string details, and Native also carries an optional
 * layout. Because the class is sealed, a when over the formats can be exhaustive without an else
 * branch.
 */
package ir.tapsell.mediation.adnetwork

/**
 * Details is a nullable string map, so code must handle both null and an empty map.
 */
typealias Details = Map<String, String>?

sealed class AdNetworkAdConfig(
    val name: AdNetwork.Name,
    val id: String,
    val token: String?,
    val timeout: Long,
    val details: Details
) {
    class Rewarded(name: AdNetwork.Name, id: String, token: String?, timeout: Long, details: Details) :
        AdNetworkAdConfig(name, id, token, timeout, details)

    class Interstitial(name: AdNetwork.Name, id: String, token: String?, timeout: Long, details: Details) :
        AdNetworkAdConfig(name, id, token, timeout, details)

    class AppOpen(name: AdNetwork.Name, id: String, token: String?, timeout: Long, details: Details) :
        AdNetworkAdConfig(name, id, token, timeout, details)

    class Native(name: AdNetwork.Name, id: String, token: String?, timeout: Long, details: Details, val layout: String?) :
        AdNetworkAdConfig(name, id, token, timeout, details)

    class Banner(name: AdNetwork.Name, id: String, token: String?, timeout: Long, details: Details) :
        AdNetworkAdConfig(name, id, token, timeout, details)

    class PreRoll(name: AdNetwork.Name, id: String, token: String?, timeout: Long, details: Details) :
        AdNetworkAdConfig(name, id, token, timeout, details)
}
