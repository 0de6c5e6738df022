/*
 * Answers a downstream message that asks for delivery confirmation by queuing a "Delivery" track
 * notification that names the original message's track_id. Messages without request_delivery set
 * to true are ignored, and a missing or empty track_id is logged instead of sent.
 */
package ir.dorravo.notification.i

import ir.dorravo.internal.log.Mlog
import ir.dorravo.internal.messaging.SendPriority
import ir.dorravo.notification.j.RawDownstreamMessage
import ir.dorravo.notification.messaging.TrackNotification

internal class DeliveryReceiptHandler(
    val components: NotificationComponents
) : Function1<RawDownstreamMessage, Unit> {
    override operator fun invoke(message: RawDownstreamMessage) {
      val messageSender = components.messageSender
      val data = (message.data as Map<String, Any?>)

      // Only the Boolean true matches, so a string "true" or a missing key skips the whole
      // handler.
      if (data["request_delivery"] == true) {
        if (!data.containsKey("track_id")) {
          Mlog.error(
            "Messaging",
            "Cannot send delivery message because original message is missing track_id",
            "Message Data" to data
          )
        } else {
          // A track_id that is not a String, including null, makes this cast throw.
          val originalMessageId = (data["track_id"] as String)
          Mlog.debug(
            "Messaging",
            "Sending delivery message",
            "Original Message Id" to originalMessageId
          )

          if (originalMessageId.isNotEmpty()) {
            messageSender.courier.newMessage(
              TrackNotification("Delivery", originalMessageId),
              SendPriority.WHENEVER
            )
          } else {
            Mlog.warn(
              "Messaging",
              "Unable to send delivery message",
              "Original Message Id" to originalMessageId
            )
          }
        }
      }
    }
  }
