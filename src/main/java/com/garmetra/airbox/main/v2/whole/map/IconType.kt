package com.garmetra.airbox.main.v2.whole.map

import java.util.Objects

/**
 * Key of IconLruCache: one icon per shown value and ADF state or odm; all offline devices share
 * the key of the no-argument constructor.
 */
class IconType private constructor(private val value: Int, private val adfStatus: Int, private val odm: String?) {

    constructor() : this(-1, -1, null)

    constructor(value: Int, adfStatus: Int) : this(value, adfStatus, null)

    constructor(value: Int, odm: String) : this(value, -1, odm)

    override fun equals(other: Any?): Boolean {
        return other is IconType && value == other.value && adfStatus == other.adfStatus && odm == other.odm
    }

    override fun hashCode(): Int {
        return Objects.hash(value, adfStatus, odm)
    }
}
