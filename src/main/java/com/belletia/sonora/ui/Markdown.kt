/*
 * Turns a Markdown-like string into an AnnotatedString and shows it in a Compose Text.
 * MarkdownText reads theme colours and passes them to renderMarkdown. renderMarkdown works line by
 * line: it strips any heading or bullet prefix and hands the rest to appendInline for code, bold
 * and italic spans. Each pushed style is popped in a finally block, so the shared builder stays
 * balanced.
 */
package com.belletia.sonora.ui

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Renders a small subset of Markdown as a TextStyle-styled [Text].
 *
 * Handles `**bold**`, `*italic*`, `` `inline code` ``, ATX `#`/`##`/`###` headings,
 * and `-`/`*`/`•` bullets.
 *
 * Accepts the same [style]/[modifier] surface as Text.
 */
@Composable
fun MarkdownText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
) {
    // Theme-derived colours must be read from a @Composable scope here; renderMarkdown gets them.
    val accent = MaterialTheme.colorScheme.primary
    val codeBg = MaterialTheme.colorScheme.surfaceVariant
    val annotated = renderMarkdown(text, accent, codeBg)
    Text(text = annotated, modifier = modifier, style = style)
}

private fun renderMarkdown(src: String, accent: Color, codeBg: Color): AnnotatedString {
    val out = AnnotatedString.Builder()
    val lines = src.split("\n")
    for ((i, raw) in lines.withIndex()) {
        var line = raw
        // boost is added to a 16sp base, so ### gives 17sp, ## gives 19sp and # gives 21sp; zero
        // leaves the line at the style's own size.
        var boost = 0f
        when {
            line.startsWith("### ") -> { line = line.removePrefix("### "); boost = 1f }
            line.startsWith("## ") -> { line = line.removePrefix("## "); boost = 3f }
            line.startsWith("# ") -> { line = line.removePrefix("# "); boost = 5f }
        }
        // The bullet check runs after heading stripping, so "# - x" becomes a large bold bullet
        // line; the marker is appended before the heading style is pushed and keeps the base size.
        if (line.startsWith("- ") || line.startsWith("* ") || line.startsWith("• ")) {
            out.append("•  ")
            line = line.substring(2)
        }
        if (boost > 0f) {
            val pushed = out.pushStyle(
                SpanStyle(fontSize = (16f + boost).sp, fontWeight = FontWeight.Bold)
            )
            try {
                appendInline(out, line, accent, codeBg)
            } finally {
                // pop(pushed) closes this style and any left open above it, so the next line
                // starts unstyled.
                out.pop(pushed)
            }
        } else {
            appendInline(out, line, accent, codeBg)
        }
        // Newlines go only between lines, so a trailing newline in src becomes an empty last line.
        if (i < lines.lastIndex) out.append("\n")
    }
    return out.toAnnotatedString()
}

/** Handles inline `**bold**`, `*italic*`, and `` `code` `` on a single (pre-stripped) line. */
private fun appendInline(out: AnnotatedString.Builder, line: String, accent: Color, codeBg: Color) {
    var i = 0
    while (i < line.length) {
        val c = line[i]
        when {
            c == '`' -> {
                // Text between backticks is appended as-is, so markers inside it are not parsed;
                // an unmatched backtick falls to the else branch and prints literally.
                val end = line.indexOf('`', i + 1)
                if (end > i) {
                    val pushed = out.pushStyle(
                        SpanStyle(fontFamily = FontFamily.Monospace, background = codeBg, color = accent)
                    )
                    try {
                        out.append(line.substring(i + 1, end))
                    } finally {
                        out.pop(pushed)
                    }
                    i = end + 1
                } else {
                    out.append(c); i++
                }
            }
            c == '*' && i + 1 < line.length && line[i + 1] == '*' -> {
                // indexOf returns at least i + 2 or -1, so end > i + 1 means a closing pair
                // exists; in "a **b** c" it finds end 5 at i 2, appends b in bold and resumes at
                // 7.
                val end = line.indexOf("**", i + 2)
                if (end > i + 1) {
                    val pushed = out.pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                    try {
                        out.append(line.substring(i + 2, end))
                    } finally {
                        out.pop(pushed)
                    }
                    i = end + 2
                } else {
                    out.append(c); i++
                }
            }
            // A single * or _ starts italics only when the same character closes it around
            // non-blank text; "a_b_c" italicises b, while "2 * 3" has no closer and stays literal.
            c == '*' || c == '_' -> {
                val end = line.indexOf(c, i + 1)
                if (end > i && line.substring(i + 1, end).isNotBlank()) {
                    val pushed = out.pushStyle(SpanStyle(fontStyle = FontStyle.Italic))
                    try {
                        out.append(line.substring(i + 1, end))
                    } finally {
                        out.pop(pushed)
                    }
                    i = end + 1
                } else {
                    out.append(c); i++
                }
            }
            else -> { out.append(c); i++ }
        }
    }
}
