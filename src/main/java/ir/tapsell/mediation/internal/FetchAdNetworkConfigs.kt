/*
 * Fetches the enabled ad-network configs for the mediation application id through the repository's
 * API and returns them as a Result list of AdNetworkConfig. The class is itself a suspend
 * function, so callers just invoke it. Unknown network names are logged and mapped to Unknown. A
 * non-success HTTP reply, and any error raised along the way, becomes Result.failure instead of
 * being thrown.
 */
package ir.tapsell.mediation.internal

import ir.tapsell.mediation.LogTag
import ir.tapsell.mediation.adnetwork.AdNetwork
import ir.tapsell.mediation.adnetwork.config.AdNetworkConfig
import ir.tapsell.mediation.core.internal.TapsellException
import ir.tapsell.mediation.core.internal.TapsellInternals
import ir.tapsell.mediation.core.internal.log.Tlog

@PublishedApi
internal class FetchAdNetworkConfigs(
    private val repository: AdNetworkRepository
) : suspend () -> Result<List<AdNetworkConfig>> {
    override suspend fun invoke(): Result<List<AdNetworkConfig>> =
        try {
            val response =
                repository.adNetworkApi.fetchEnabledConfigs(applicationId = TapsellInternals.mediationApplicationId)

            // isSuccessful covers 2xx codes; a null body or null configs list gives an empty
            // success list.
            if (response.isSuccessful) {
                val configs =
                    response.body()?.configs.orEmpty()
                        .map {
                            val adNetworkName = AdNetwork.Name.values().find { name ->
                                name.name == it.networkName
                            }
                            if (adNetworkName == null) {
                                Tlog.warn(
                                    LogTag.T_MEDIATOR,
                                    "Unknown adNetwork name was received in config",
                                    "Name" to it.networkName
                                )
                            }
                            AdNetworkConfig(
                                adNetworkName ?: AdNetwork.Name.Unknown,
                                it.id,
                                it.token,
                                it.timeout
                            )
                        }
                Result.success(configs)
            } else {
                // Thrown only to be caught below, so for example a 404 becomes a failure whose
                // message ends with the code and the HTTP message.
                throw TapsellException(
                    "Error fetching enabled adnetworks config: " +
                            "${response.code()} -" +
                            " ${response.message()}"
                )
            }
        } catch (e: Throwable) {
            // Catches every Throwable, including the one thrown above, so callers always receive a
            // Result.
            Result.failure(e)
        }
}
