package com.belletia.sonora

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.belletia.sonora.ui.SonoraRoot

/** The Sonora client, the second launcher entry. */
class SonoraActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { SonoraRoot() } }
    }
}
