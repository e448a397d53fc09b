/*
 * Holds one shared LruCache of icon bitmaps keyed by IconType, weighing each entry by its
 * byteCount. getInstance builds it lazily, and release evicts everything and drops it so that a
 * later call rebuilds it.
 */
package com.garmetra.airbox.main.v2.whole.map

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache
import com.garmetra.airbox.tools.SystemUtils

class IconLruCache private constructor(maxSize: Int) : LruCache<IconType, Bitmap>(maxSize) {
    override fun sizeOf(key: IconType?, value: Bitmap): Int {
        return value.byteCount
    }

    companion object {
        @Volatile
        private var instance: IconLruCache? = null

        @Synchronized
        fun getInstance(c: Context?): IconLruCache {
            // The first call needs a non-null context, because c!! throws otherwise. Later calls
            // ignore c.
            if (instance == null) {
                // Cache size is an eighth of the memory size
                instance = IconLruCache(SystemUtils.getMemorySize(c!!) / 8)
            }
            return instance!!
        }

        fun release() {
            if (instance != null) {
                instance!!.evictAll()
                instance = null
            }
        }
    }
}
