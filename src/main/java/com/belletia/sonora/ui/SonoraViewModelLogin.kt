/*
 * Logs in by configuring the Subsonic client and pinging the server; only an "ok" status saves
 * credentials, marks the user logged in and refreshes before reporting success through onResult,
 * while other replies or exceptions report failure with a message.
 */
package com.belletia.sonora.ui

import com.belletia.sonora.data.Subsonic

/** Configure the client, verify connectivity, persist credentials, and refresh. */
internal suspend fun SonoraViewModel.login(url: String, user: String, pass: String, onResult: (Boolean, String?) -> Unit) {
        try {
            Subsonic.configure(url, user, pass)
            val resp = Subsonic.api?.ping()
            val r = resp?.response
            if (r?.status == "ok") {
                prefs.save(url.trim().trimEnd('/'), user.trim(), pass)
                _loggedIn.value = true
                refreshAll()
                onResult(true, null)
            } else {
                onResult(false, r?.error?.message ?: "Login failed")
            }
        } catch (e: Exception) {
            onResult(false, e.message ?: "Cannot reach server")
        }
}
