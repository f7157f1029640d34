package com.belletia.sonora.ui

import android.content.Context
import android.content.Intent

object ShareUtil {
    /** Shares a mix as text, so a friend can ask their own DJ for the same. */
    fun shareMix(context: Context, name: String, criteria: String) {
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, name)
            .putExtra(Intent.EXTRA_TEXT, "$name — $criteria")
        context.startActivity(Intent.createChooser(send, "Share mix").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
