package com.belletia.sonora.ui

import android.net.Uri
import androidx.navigation.NavController

/**
 * Replaces every parameterised segment ({name}) in the back-stack entry's route with the actual
 * argument value, then compares that fully-qualified path to [route]. The raw route template is
 * never touched by decode(); only [route] is compared both as given and decoded.
 */
fun NavController.navigateDistinct(route: String) {
    val entry = currentBackStackEntry
    // Placeholders with no matching string argument are left as "{name}", so such routes never
    // equal a concrete route.
    val current = entry?.destination?.route?.replace(Regex("""\{(\w+)\}""")) {
        entry.arguments?.getString(it.groupValues[1]) ?: it.value
    }
    // Comparing against the decoded form too catches routes built with Uri.encode arguments, since
    // back-stack arguments are stored decoded.
    if (current != route && current != Uri.decode(route)) navigate(route)
}
