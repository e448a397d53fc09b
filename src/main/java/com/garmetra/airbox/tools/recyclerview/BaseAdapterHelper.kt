package com.garmetra.airbox.tools.recyclerview

/**
 * Safe access to list items by index.
 */
object BaseAdapterHelper {

    fun checkIsLegalIndex(collection: Collection<*>?, index: Int): Boolean =
        collection != null && index >= 0 && index < collection.size

    /** The item at [index], or null when the index is out of range. */
    @Suppress("UNCHECKED_CAST")
    fun <T> getListItem(collection: Collection<*>?, index: Int): T? =
        if (checkIsLegalIndex(collection, index)) collection!!.elementAt(index) as T? else null
}
