/*
 * Sends Unity a failed-show message: the ad id and message become a FailedShowResponse, are
 * serialized to JSON and are sent under the OnFailedShow name.
 */
package ir.tapsell.mediation.internal

import ir.tapsell.mediation.core.moshi.TapsellMoshi
import ir.tapsell.mediation.unity.AbstractUnityCommunicator
import ir.tapsell.mediation.unity.FailedShowResponse
import ir.tapsell.mediation.unity.UnityGateway

internal class UnityCommunicator(gateway: UnityGateway, moshi: TapsellMoshi) :
    AbstractUnityCommunicator(gateway, moshi) {
    fun sendFailedShow(adId: String, message: String) =
        sendMessageToUnity(
            "OnFailedShow",
            toJson(FailedShowResponse::class.java, FailedShowResponse(adId, message))
        )
}
