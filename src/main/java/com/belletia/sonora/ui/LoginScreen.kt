package com.belletia.sonora.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Server URL, user and password; a failed sign-in shows the server's own message. */
@Composable
fun LoginScreen(model: SonoraViewModel) {
    // The URL and user are pre-filled from the saved prefs and survive recreation.
    var url by rememberSaveable { mutableStateOf(model.prefs.url ?: "") }
    var user by rememberSaveable { mutableStateOf(model.prefs.user ?: "") }
    // The password uses plain remember, so it is never written to saved state and is cleared on
    // recreation.
    var pass by remember { mutableStateOf("") }
    // The busy flag and the message are also lost on recreation.
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)) {
        Text("Sonora", style = MaterialTheme.typography.headlineMedium)
        Text("Sign in to your Subsonic server", color = MaterialTheme.colorScheme.onSurfaceVariant)
        val field = Modifier.fillMaxWidth()
        OutlinedTextField(url, { url = it }, field, label = { Text("Server URL") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
        OutlinedTextField(user, { user = it }, field, label = { Text("Username") }, singleLine = true)
        OutlinedTextField(pass, { pass = it }, field, label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        // busy is set before the call starts, which disables the button against a second tap. The
        // old message is cleared for the new attempt, and the callback puts back whatever error it
        // gets, or null.
        Button(
            onClick = {
                busy = true
                message = null
                // The view model's scope, so leaving this screen on success doesn't cancel the call.
                model.viewModelScope.launch { model.login(url, user, pass) { _, error -> busy = false; message = error } }
            },
            enabled = !busy && url.isNotBlank() && user.isNotBlank(),
            modifier = field,
        ) { Text(if (busy) "Signing in…" else "Sign in") }
        // The message shows only after a sign-in attempt returns an error.
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
