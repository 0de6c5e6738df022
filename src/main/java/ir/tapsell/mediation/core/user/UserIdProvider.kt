/*
 * Gives a per-install user id, read once from private preferences; if none is stored, a new random
 * UUID is saved for later launches.
 */
package ir.tapsell.mediation.core.user

import android.content.Context
import java.util.UUID

class UserIdProvider(context: Context) {
    private val preferences = context.getSharedPreferences("tapsell", Context.MODE_PRIVATE)

    val userId: String by lazy {
        preferences.getString("userId", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("userId", it).apply() }
    }
}
