/*
 * Lets the user type a request for the DJ and hands it to the view model's askDj when they submit.
 * Submitting then pops back to the previous screen. The branded top row always shows. The prompt,
 * field and button give way to the trial-ended card once model.trialExpired is true.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

/** Ask the DJ: the request becomes a mix that plays now and stays on home. */
@Composable
fun AskDjScreen(model: SonoraViewModel, nav: NavController) {
    // rememberSaveable keeps the typed request across configuration changes, and it starts empty,
    // which keeps the button disabled.
    var request by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().background(SonoraBrand).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { nav.popBackStack() }, content = ComposableSingletonsAskScreen.backIcon)
            Text("Ask the DJ", color = Color.White, style = MaterialTheme.typography.titleLarge)
        }
        // The DJ calls the AI endpoint, which the trial's end closes here as on home.
        if (model.trialExpired) return@Column TrialEndedCard()
        Text("Describe a mood, a moment or a sound. The DJ picks albums from your library to fit.", Modifier.padding(16.dp))
        OutlinedTextField(request, { request = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp), label = { Text("What should the DJ play?") })
        // askDj runs before popBackStack, so the request is handed over while this screen is still
        // composed. Blank or whitespace-only text keeps the button disabled.
        Button(
            onClick = { model.askDj(request); nav.popBackStack() },
            Modifier.padding(16.dp),
            enabled = request.isNotBlank(),
        ) { Text("Make my mix") }
    }
}
