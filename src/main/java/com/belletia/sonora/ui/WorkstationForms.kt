/*
 * Small composables that callers assemble into a top bar, a connection form and a connection
 * settings view. The top bar offers settings and refresh. The form has a header, a server field, a
 * masked token field, an error line, a connect button and footers. The settings view shows the
 * connection status, server address, track count, a disconnect button and the version. Each piece
 * only reads the values, state and callbacks it is given and keeps no state of its own. Field
 * text, busy flags and token visibility live in the caller and come back in on each recomposition.
 */
package com.belletia.sonora.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.belletia.sonora.BuildConfig
import com.belletia.sonora.R

@Composable
internal fun TopAppBarContent(onSettings: () -> Unit) {
    // The title takes the spare width, which pushes the settings button to the end.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("我的音乐库", Modifier.weight(1f))
        IconButton(onClick = onSettings) { Icon(Icons.Rounded.Settings, "连接设置") }
    }
}

@Composable
internal fun TopAppBarActions(state: WorkstationState, vm: WorkstationViewModel) {
    // The button turns into a spinner while a request runs, so a second refresh can't start.
    if (state.busy) CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
    else IconButton(onClick = vm::refresh) { Icon(Icons.Rounded.Refresh, "刷新音乐库") }
}

@Composable
internal fun ConnectionFormHeader() {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // The app icon comes from a drawable resource and is decorative, so it has no content
        // description.
        Image(painterResource(R.drawable.mkusic_icon), null, Modifier.size(72.dp))
        Text("Sonora", style = MaterialTheme.typography.headlineMedium)
    }
}

@Composable
internal fun ConnectionFormIntro() {
    Text("连接你自己的音乐服务器，收听服务器上的歌曲。", color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
internal fun ServerField(server: String, onServerChange: (String) -> Unit, enabled: Boolean) {
    // A controlled field: it shows the server value the caller holds, so typing changes nothing
    // until onServerChange feeds a new value back. The URI keyboard and single line suit an
    // address.
    OutlinedTextField(
        value = server,
        onValueChange = onServerChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text("服务器地址") },
        placeholder = { Text("http://192.168.1.2:8080") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        singleLine = true,
    )
}

@Composable
internal fun TokenField(
    token: String,
    onTokenChange: (String) -> Unit,
    passwordVisible: Boolean,
    onToggleVisibility: () -> Unit,
    enabled: Boolean,
) {
    // Masked by default. When passwordVisible is true, no transformation is applied. The trailing
    // icon shows the opposite action: hide while the token is shown, show while it is masked.
    OutlinedTextField(
        value = token,
        onValueChange = onTokenChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text("访问密码") },
        visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        trailingIcon = {
            IconButton(onClick = onToggleVisibility) {
                Icon(
                    if (passwordVisible) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                    if (passwordVisible) "隐藏密码" else "显示密码",
                )
            }
        },
        singleLine = true,
    )
}

@Composable
internal fun ConnectionFormError(message: String) {
    Text(message, color = MaterialTheme.colorScheme.error)
}

@Composable
internal fun ConnectionFormActions(busy: Boolean, onConnect: () -> Unit) {
    // Disabled while busy, with a small spinner in place of the label, so a second connect can't
    // start while one is running.
    Button(onClick = onConnect, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
        if (busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        else Text("连接")
    }
}

@Composable
internal fun ConnectionFormFooter() {
    Text(
        "局域网服务器可使用 HTTP，公网服务器需要 HTTPS。",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
internal fun ConnectionSettingsHeader(state: WorkstationState) {
    // The heading depends only on state.connected.
    Text(if (state.connected) "已连接" else "未连接", style = MaterialTheme.typography.headlineSmall)
}

@Composable
internal fun ConnectionSettingsServer(server: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("服务器地址", style = MaterialTheme.typography.labelLarge)
        Text(server)
    }
}

@Composable
internal fun ConnectionSettingsLibrary(trackCount: Int, cached: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("音乐库", style = MaterialTheme.typography.labelLarge)
        // The cached suffix follows the count only when cached is true. With 120 tracks and cached
        // false, only the count line shows.
        Text("$trackCount 首歌曲" + if (cached) "（上次同步）" else "")
    }
}

@Composable
internal fun ConnectionSettingsDisconnect(onDisconnect: () -> Unit) {
    // Only forwards the tap. The caller decides what disconnecting does.
    OutlinedButton(onClick = onDisconnect, modifier = Modifier.fillMaxWidth()) { Text("断开连接") }
}

@Composable
internal fun ConnectionSettingsFooter() {
    // Shows VERSION_NAME from the build configuration, which is set when the app is built.
    Text(
        "版本 ${BuildConfig.VERSION_NAME}",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
