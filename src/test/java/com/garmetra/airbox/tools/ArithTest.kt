/*
 * Checks that Arith.findMinAndMax returns min then max for negative values, and 0 and 5 for an
 * empty list.
 */
package com.garmetra.airbox.tools

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class ArithTest {
    @Test
    fun minAndMaxOfValuesAtOrBelowZero() {
        assertArrayEquals(floatArrayOf(-3f, -1.5f), Arith.findMinAndMax(listOf(-3f, -1.5f)), 0f)
        assertArrayEquals(floatArrayOf(0f, 5f), Arith.findMinAndMax(emptyList<Float>()), 0f)
    }
}
