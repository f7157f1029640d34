/*
 * A function object of type (Int, Int) -> Int that sums two scores; overflow wraps.
 */
package com.belletia.sonora.ui

object AddScores : (Int, Int) -> Int {
    override fun invoke(a: Int, b: Int): Int {
        return a + b
    }
}
