package com.belletia.sonora

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import com.belletia.sonora.ui.SonoraRoot
import com.belletia.sonora.ui.SonoraViewModel

/** The Sonora client, the second launcher entry. */
class SonoraActivity : ComponentActivity() {
    private val vm: SonoraViewModel by viewModels()

    // Search merges the device's songs, which the view model can read only once this is granted.
    private val askAudio = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) vm.loadLocalSongs()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { SonoraRoot() } }
        // The request runs only on a fresh start. After a rotation or restore savedInstanceState
        // is non-null, so a denial isn't asked again on each recreation.
        if (savedInstanceState == null && checkSelfPermission(SonoraViewModel.AUDIO_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            askAudio.launch(SonoraViewModel.AUDIO_PERMISSION)
        }
    }
}
