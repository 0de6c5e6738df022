/*
 * Sends named messages to Unity through a gateway that the Unity side supplies, and turns payloads
 * into JSON with the shared Moshi instance; FailedShowResponse is one such payload.
 */
package ir.tapsell.mediation.unity

import ir.tapsell.mediation.core.moshi.TapsellMoshi

/** Implemented on the Unity side, which hands it in. */
fun interface UnityGateway {
    fun sendMessage(method: String, message: String)
}

abstract class AbstractUnityCommunicator(private val gateway: UnityGateway, private val moshi: TapsellMoshi) {
    fun sendMessageToUnity(method: String, message: String) = gateway.sendMessage(method, message)

    fun <T> toJson(type: Class<T>, value: T): String = moshi.moshi.adapter(type).toJson(value)
}

class FailedShowResponse(val adId: String, val message: String)
