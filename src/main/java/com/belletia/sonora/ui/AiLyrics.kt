/*
 * Builds a prompt that asks either for a bilingual translation or for a structured explanation of
 * the given lyrics, and streams the model's reply into the shared AI text state. The mode, text,
 * busy and open flags are set before any network work, so the panel opens at once. Translation
 * takes its target language from _aiLang. An explanation also adds the current title, artist,
 * album and, if found, a Wikipedia summary.
 */
package com.belletia.sonora.ui

import com.belletia.sonora.data.AiClient
import com.belletia.sonora.data.Wikipedia
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job

/** AI lyric tools — Explain decodes slang + meaning (with Wikipedia background),
 *  Translate renders lyrics bilingually (original line, then "» translation").
 *  Streams into aiText; prompt is context-rich and strict. */
suspend fun SonoraViewModel.aiLyrics(mode: String, lyr: String) {
        _aiMode.value = mode
        // The old answer must be cleared here, because streamed chunks are appended to _aiText
        // with += and would otherwise follow it.
        _aiText.value = ""; _aiBusy.value = true; _aiOpen.value = true
        try {
            // Any mode other than "translate" falls through to the explain prompt.
            val prompt = if (mode == "translate") {
                buildString {
                    append("Translate these song lyrics into ").append(_aiLang.value).append(", bilingually: ")
                    append("repeat each original line unchanged, then on the very next line put its ")
                    append(_aiLang.value).append(" translation, prefixed with \"» \" (right guillemet and a space). ")
                    append("Every translated line MUST start with \"» \"; original lines must not. ")
                    append("Keep stanza breaks (blank lines) where the original has them. ")
                    append("If a line is already in ").append(_aiLang.value).append(", still show both. ")
                    append("Output only the lyrics, no commentary.\n\n").append(lyr)
                }
            } else {
                buildString {
                    append("Explain these song lyrics like a knowledgeable friend — plain, conversational ")
                    append("English, short sentences, no academic words. Use EXACTLY this markdown structure:\n")
                    append("## What it's about\nOne short paragraph: the story or subject of the song.\n")
                    append("## What it means\nTwo short paragraphs: the deeper meaning, emotions, what the ")
                    append("writer is really saying, and why it hits.\n")
                    append("## Slang & references\nBullet list: every slang word, idiom, name or reference in ")
                    append("the lyrics and what it means HERE. If there are none, write \"Nothing tricky in this one.\"\n\n")
                    append("Be specific to these lyrics — quote a word or line when you decode it. No intro, no outro.\n\n")
                    append("Song: \"").append(_title.value ?: "").append("\" by ").append(_artist.value ?: "unknown")
                    _albumTitle.value?.let { append(" (album \"").append(it).append("\")") }
                    // The query is built from title and artist even when they are null, so it can
                    // be just " song " plus the artist; a null result leaves the background
                    // section out.
                    val wiki = Wikipedia.lookup((_title.value ?: "") + " song " + (_artist.value ?: ""))
                    if (wiki != null) append("\n\nBACKGROUND (from Wikipedia — use it, don't contradict it):\n").append(wiki)
                    append("\n\nLYRICS:\n").append(lyr)
                }
            }
            // Each chunk is appended to _aiText as it arrives; the returned flag is checked below.
            val got = AiClient.chatStream(
                _aiBaseUrl.value,
                _aiModel.value,
                listOf(AiClient.Msg("user", prompt)),
            ) { _aiText.value += it }
            // The unreachable message is written only while the coroutine is still active, so a
            // cancelled request gets no message; the stream must also have returned false and
            // produced no non-blank text, so partial output is kept.
            if (coroutineContext[Job]?.isActive == true && !got && _aiText.value.isBlank()) _aiText.value = aiUnreachable
        } finally {
            // This runs on success, exceptions and cancellation alike, so the busy flag is cleared
            // in every case while the panel stays open.
            _aiBusy.value = false
        }
    }
