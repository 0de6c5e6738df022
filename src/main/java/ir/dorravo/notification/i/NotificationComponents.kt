/*
 * Builds the notification parts: a config store, an outgoing sender, and a downstream relay that
 * parses JSON with Kotlin reflection. start() registers the config-update handler for type-60
 * messages and sends every raw message, on the shared single-thread scheduler, to the
 * delivery-receipt handler.
 */
package ir.dorravo.notification.i

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import ir.dorravo.internal.MetrixMoshi
import ir.dorravo.notification.h.*
import ir.dorravo.notification.j.DownstreamRelay
import ir.dorravo.notification.messages.downstream.UpdateConfigMessage
import ir.dorravo.notification.messaging.MessageSender
import ir.dorravo.notification.utils.rx.keepDoing

internal class NotificationComponents {
    val configStore = ConfigStore()
    val messageSender = MessageSender()
    val downstreamRelay = DownstreamRelay(MetrixMoshi(Moshi.Builder().add(KotlinJsonAdapterFactory()).build()))

    fun start() {
        downstreamRelay.subscribe(UpdateConfigMessage.parser, ConfigUpdateHandler(this)) {}
        // Exceptions thrown by the handler are logged under "Messaging" and the subscription keeps
        // running.
        downstreamRelay.rawMessages.observeOn(RxSchedulers.scheduler)
            .keepDoing("Messaging", { "Message Type" to "Any" }, DeliveryReceiptHandler(this))
    }
}
