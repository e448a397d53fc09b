/*
 * Blurs a coordinate string so a map does not show the exact location, by overwriting digits after
 * the decimal point with random digits 0 to 8. The Double and Boolean overloads lead to the index
 * overload. Fuzzing on rewrites fraction indices 3 and 4; fuzzing off passes an empty range and
 * returns the text unchanged.
 */
package com.garmetra.airbox.tools

/**
 * 避免在地圖上顯示出使用的真實位置,做一層混淆
 */
object LocationHelper {
    fun fuzzy(latlng: Double, fuzzy: Boolean): String {
        return fuzzy(latlng.toString(), fuzzy)
    }

    fun fuzzy(latlng: String, fuzzy: Boolean): String {
        return if (fuzzy) fuzzy(latlng, 3, 5) else fuzzy(latlng, 0, 0)
    }

    fun fuzzy(latlng: String, fuzzyStartIndex: Int, fuzzyEndIndex: Int): String {
        var latlng = latlng
        if (fuzzyEndIndex - fuzzyStartIndex > 0) {
            val location = latlng.split("\\.".toRegex()).toTypedArray()
            if (location.size > 0) {
                val left = location[0]
                var right = location[1]
                val decimal_len = right.length
                // Digits from fuzzyStartIndex up to, but not including, the smaller of the end
                // index and the fraction length are rewritten. For example, "25.033964" with 3 to
                // 5 becomes "25.033" plus two random digits plus "4".
                val decimal_max = if (decimal_len < fuzzyEndIndex) decimal_len else fuzzyEndIndex

                val decimal = decimal_max - fuzzyStartIndex
                if (decimal > 0) {
                    val rightChar = right.toCharArray()

                    // The first rewritten digit always changes; the others may come out the same
                    // as before.
                    rightChar[fuzzyStartIndex] =
                        intToChar(random(charToInt(rightChar[fuzzyStartIndex]))) // site 3 not same
                    if (decimal > 1) {
                        for (i in 1 until decimal) {
                            rightChar[i + fuzzyStartIndex] = intToChar(random())
                        }
                    }
                    right = String(rightChar)
                    latlng = "$left.$right"
                }
            }
        }
        return latlng
    }

    // 0~8
    private fun random(): Int {
        return (Math.random() * (9)).toInt()
    }

    // 0~8, different from the given number
    private fun random(number: Int): Int {
        var new_num: Int
        do {
            new_num = (Math.random() * (9)).toInt()
        } while (new_num == number)
        return new_num
    }

    private fun charToInt(target: Char): Int {
        return target.code - '0'.code
    }

    private fun intToChar(target: Int): Char {
        return (target + '0'.code).toChar()
    }
}
