/*
 * Gathers the readable strings of the Compose semantics tree, for the tests' assertions and
 * printed screen dumps.
 */
package com.belletia.sonora

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule

/** What the screen shows: each text, field value and icon label, top to bottom. */
fun texts(compose: ComposeTestRule): List<String> {
    // Depth-first: a node's edited text, joined text and joined content descriptions, blanks
    // dropped, come before its children's.
    fun of(node: SemanticsNode): List<String> = listOfNotNull(
        node.config.getOrNull(SemanticsProperties.EditableText)?.text,
        node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
    ).filter { it.isNotBlank() } + node.children.flatMap(::of)
    // The unmerged tree keeps each child's strings apart, and every root is walked in turn.
    return compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::of)
}
