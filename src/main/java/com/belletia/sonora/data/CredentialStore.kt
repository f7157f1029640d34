/*
 * Stores the last working server address and password in a private preferences file. load sends
 * them back through ServerConnection.create, so saved values pass the same checks as typed ones.
 */
package com.belletia.sonora.data

import android.content.Context

/** The connection that last succeeded, kept so the app reconnects on its next start. */
class CredentialStore(context: Context) {
    private val prefs = context.getSharedPreferences("workstation_credentials", Context.MODE_PRIVATE)

    fun save(connection: ServerConnection) {
        prefs.edit()
            .putString("server", connection.baseUrl.toString())
            .putString("password", connection.password)
            .apply()
    }

    fun load(): ServerConnection? {
        val server = prefs.getString("server", null) ?: return null
        val password = prefs.getString("password", null) ?: return null
        return try {
            // Values that no longer pass create's checks, such as a public plain-HTTP host, give
            // null, so the app starts disconnected instead of crashing.
            ServerConnection.create(server, password)
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
