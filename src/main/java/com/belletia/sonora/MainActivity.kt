package com.belletia.sonora

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belletia.sonora.ui.WorkstationRoot
import com.belletia.sonora.ui.WorkstationViewModel

/** The workstation client; PlaybackService's session opens it. */
class MainActivity : ComponentActivity() {
    /**
     * This is the same activity-scoped instance that viewModel() gives the UI, so onStart reaches
     * the model the screens use.
     */
    private val vm: WorkstationViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { WorkstationRoot(viewModel()) } }
    }

    // Each return to the foreground reconnects the player if its controller was lost.
    override fun onStart() {
        super.onStart()
        vm.onForeground()
    }
}
