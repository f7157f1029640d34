package com.belletia.sonora

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The Sonora front end against the stand-ins of stubs/: prints the sign-in screen, signs in and
 * prints home. Its name keeps it out of `mvn test`; run it with
 * `mvn -q test -Dtest=SonoraStart -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(AndroidJUnit4::class)
class SonoraStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // The AI settings saved as a user would, so home's AI sections ask the stand-in.
        val vm = Sonora.launch(compose, login = false, update = true)
        Sonora.waitUntil(compose) { vm.update.value != null }
        println("== Sign in ==\n" + Sonora.texts(compose).joinToString("\n"))
        compose.onNodeWithText("Later").performClick()
        compose.onNodeWithText("Server URL").performTextInput(SonoraStandIns.subsonic.url)
        compose.onNodeWithText("Username").performTextInput(SonoraStandIns.USER)
        compose.onNodeWithText("Password").performTextInput(SonoraStandIns.PASSWORD)
        compose.onNodeWithText("Sign in").performClick()
        Sonora.waitUntil(compose) { vm.albums.isNotEmpty() }
        println("== Home ==\n" + Sonora.texts(compose).joinToString("\n"))
    }
}
