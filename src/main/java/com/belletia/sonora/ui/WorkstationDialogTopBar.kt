/*
 * Builds a top app bar with an empty title, a down-arrow close button at the start and a queue
 * button at the end; each button only calls the lambda passed in, so the caller decides what
 * dismissing and opening the queue do.
 */
package com.belletia.sonora.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable

/**
 * The opt-in is required because TopAppBar is marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WorkstationDialogTopBar(
    onDismiss: () -> Unit,
    onQueue: () -> Unit
) {
    TopAppBar(
        title = { },
        navigationIcon = {
            IconButton(
                onClick = onDismiss
            ) {
                Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = "关闭")
            }
        },
        actions = {
            IconButton(
                onClick = onQueue
            ) {
                // The auto-mirrored icon flips in right-to-left layouts.
                Icon(Icons.AutoMirrored.Rounded.QueueMusic, contentDescription = "队列")
            }
        }
    )
}
