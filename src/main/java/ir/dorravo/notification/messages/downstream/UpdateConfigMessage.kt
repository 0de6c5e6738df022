/*
 * Downstream config message, type 60, listing keys to set and keys to remove; both lists default
 * to empty.
 */
package ir.dorravo.notification.messages.downstream

import ir.dorravo.notification.j.MessageParser

class UpdateConfigMessage(val updates: Map<String, String> = emptyMap(), val removes: List<String> = emptyList()) {
    companion object {
        val parser = MessageParser(60) { it.adapter(UpdateConfigMessage::class.java) }
    }
}
