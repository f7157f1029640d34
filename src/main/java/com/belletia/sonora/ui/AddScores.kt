package com.belletia.sonora.ui

/**
 * Plain integer addition, usable as a fold or merge function.
 */
object AddScores : (Int, Int) -> Int {
    override fun invoke(p1: Int, p2: Int): Int {
        return p1 + p2
    }
}
