package com.belletia.sonora.data

/** A saved ask-the-DJ request: its name and the words it was made from. */
data class AiMix(val id: String, val name: String, val criteria: String)
