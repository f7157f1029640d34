package com.belletia.sonora

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.belletia.sonora.data.CredentialStore
import com.belletia.sonora.data.ServerConnection
import com.belletia.sonora.data.WorkstationHttp

class SonoraApp : Application(), ImageLoaderFactory {
    /**
     * The connected workstation server. Restored from the saved credentials at start, so a
     * restarted process can resume playback before any screen opens.
     */
    @Volatile
    var connection: ServerConnection? = null

    // Covers go through WorkstationHttp, so requests to the server carry its password.
    val imageLoader: ImageLoader by lazy {
        ImageLoader.Builder(this).okHttpClient { WorkstationHttp.client { connection } }.build()
    }

    override fun onCreate() {
        super.onCreate()
        // Application.onCreate runs before any activity or service, so the saved connection is
        // already set when they start.
        connection = CredentialStore(this).load()
    }

    /**
     * Coil calls this for its singleton, so it and imageLoader share one loader.
     */
    override fun newImageLoader(): ImageLoader = imageLoader
}
