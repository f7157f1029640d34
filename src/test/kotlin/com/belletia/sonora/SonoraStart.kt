package com.belletia.sonora

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The Sonora front end against the stand-ins of stubs/: prints the sign-in screen, signs in and
 * prints home. Its name keeps it out of `mvn test`; run it with
 * `mvn -q test -Dtest=SonoraStart -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(AndroidJUnit4::class)
class SonoraStart : SonoraScreenTest() {
    @Test
    fun start() {
        // Signed out, so the sign-in screen shows, with the update offer left up to be printed.
        val vm = launch(login = false, offer = true)
        println("== Sign in ==\n" + texts(compose).joinToString("\n"))
        // Dismisses the update offer before signing in.
        compose.onNodeWithText("Later").performClick()
        signIn(SonoraStandIns.PASSWORD)
        waitFor { vm.albums.isNotEmpty() && shows("Tonight's pick") }
        println("== Home ==\n" + texts(compose).joinToString("\n"))
    }
}
