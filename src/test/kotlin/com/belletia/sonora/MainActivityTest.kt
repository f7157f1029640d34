/*
 * Robolectric Compose test that starts MainActivity and checks that three given labels exist on
 * its first screen, with no input or waiting beforehand.
 */
package com.belletia.sonora

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheConnectionForm() {
        compose.onNodeWithText("服务器地址").assertExists()
        compose.onNodeWithText("访问密码").assertExists()
        compose.onNodeWithText("连接").assertExists()
    }
}
