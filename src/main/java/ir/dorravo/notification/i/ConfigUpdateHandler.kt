/*
 * Applies a downstream config message to the config store: each updated key is written into the
 * store's map and published on its changes relay with 0 as the first argument, and each removed
 * key is published with 1 and a null value.
 */
package ir.dorravo.notification.i

import ir.dorravo.internal.log.Mlog
import ir.dorravo.notification.h.ConfigStore
import ir.dorravo.notification.messages.downstream.UpdateConfigMessage

internal class ConfigUpdateHandler(
    val components: NotificationComponents
) : Function1<UpdateConfigMessage, Unit> {
    override operator fun invoke(message: UpdateConfigMessage) {
      val store = components.configStore

      Mlog.debug(
        "Config",
        "Handling config update message",
        "Updates" to message.updates.size,
        "Removes" to message.removes.size
      )

      for ((key, value) in message.updates) {
        val change = ConfigStore.ConfigChange(0, key, value)
        // The map is written before the change is accepted, so it already holds the value when the
        // change is published.
        store.store[key] = change
        store.changes.accept(change)
      }

      for (key in message.removes) {
        store.changes.accept(ConfigStore.ConfigChange(1, key, null))
      }
    }
  }
