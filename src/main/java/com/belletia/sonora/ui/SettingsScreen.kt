/*
 * Lays out the settings as one scrolling column. Its text fields edit local copies of the stored
 * AI settings, which are written back only when Save is pressed. The sleep timer row follows the
 * view model's countdown flow and starts, replaces or cancels the timer. The last section links to
 * stats, shows the stored login and signs out.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

/** AI endpoint and language, the sleep timer, the stats link and sign out. */
@Composable
fun SettingsScreen(model: SonoraViewModel, nav: NavController) {
    // rememberSaveable seeds these from the view model's flows once and keeps the user's edits
    // across configuration changes. Later changes to those flows do not reach the fields while the
    // screen stays.
    var baseUrl by rememberSaveable { mutableStateOf(model._aiBaseUrl.value) }
    var aiModel by rememberSaveable { mutableStateOf(model._aiModel.value) }
    var lang by rememberSaveable { mutableStateOf(model._aiLang.value) }
    val sleepLeft by model._sleepMinutesLeft.collectAsState()
    val field = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        SectionHeader("AI")
        OutlinedTextField(baseUrl, { baseUrl = it }, field, label = { Text("AI base URL") }, singleLine = true)
        OutlinedTextField(aiModel, { aiModel = it }, field, label = { Text("Model") }, singleLine = true)
        OutlinedTextField(lang, { lang = it }, field, label = { Text("Translate into") }, singleLine = true)
        // saveAiSettings trims the values and turns an empty language into English. The fields can
        // therefore still show the untrimmed or empty text right after saving.
        Button({ model.saveAiSettings(baseUrl, aiModel, lang); model._toast.value = "AI settings saved" }, field) { Text("Save AI settings") }
        SectionHeader("Sleep timer")
        // Both null and zero read "Off". For example, 7 reads "Pausing in 7 min".
        Text(sleepLeft?.takeIf { it > 0 }?.let { "Pausing in $it min" } ?: "Off", Modifier.padding(horizontal = 16.dp))
        Row(field, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // setSleepTimer cancels any running timer first, so pressing 30 while a 15-minute
            // timer runs replaces it.
            listOf(15, 30, 60).forEach { OutlinedButton({ model.setSleepTimer(it) }) { Text("$it min") } }
            // Cancel shows whenever the countdown is non-null, including when it has reached zero.
            if (sleepLeft != null) TextButton({ model.setSleepTimer(null) }) { Text("Cancel") }
        }
        SectionHeader("You")
        TextButton({ nav.navigateDistinct(Route.STATS) }, Modifier.padding(horizontal = 8.dp)) { Text("Your listening stats") }
        Text("Signed in as ${model.prefs.user.orEmpty()} on ${model.prefs.url.orEmpty()}", Modifier.padding(horizontal = 16.dp))
        OutlinedButton(model::signOut, field) { Text("Sign out") }
    }
}
