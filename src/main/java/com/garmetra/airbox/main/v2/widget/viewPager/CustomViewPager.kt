/*
 * Remembers, for each page reached by moving forward, which page it was reached from, so
 * backToPrevious can return there. Indices are first shifted by offsetIndex, which lowers every
 * page after ChangePageHelper.tempIndex by one.
 */
package com.garmetra.airbox.main.v2.widget.viewPager

import android.content.Context
import android.util.AttributeSet
import android.util.SparseIntArray

import com.garmetra.airbox.main.v2.utils.ChangePageHelper
import com.garmetra.airbox.tools.viewpager.BaseViewPager

class CustomViewPager : BaseViewPager {

    /**
     * Maps offset page index to the offset index it was entered from; a missing key reads as 0.
     */
    private val sparsePageLink = SparseIntArray()

    constructor(context: Context?): super(context)

    constructor(context: Context?, attrs: AttributeSet?): super(context, attrs)

    override fun setCurrentItem(item: Int) {
        cachedPreviousPage(currentItem, item)
        super.setCurrentItem(item)
    }

    override fun setCurrentItem(item: Int, smoothScroll: Boolean) {
        cachedPreviousPage(currentItem, item)
        super.setCurrentItem(item, smoothScroll)
    }

    private fun cachedPreviousPage(current: Int, next: Int) {
        if (next > current) {
            val currentOffset = offsetIndex(current)
            val nextOffset = offsetIndex(next)
            // Only the first forward entry is recorded, so a later forward jump to the same page
            // keeps the original back target.
            if (sparsePageLink.get(nextOffset) == 0)
                sparsePageLink.put(nextOffset, currentOffset)
        }
    }

    fun clearCached(index: Int) {
        sparsePageLink.delete(index)
    }

    fun backToPrevious() {
        val offset = offsetIndex(currentItem)
        val previous = sparsePageLink.get(offset)
        // With no stored link, previous is 0 and the pager goes to the first page.
        if (previous > 0) {
            sparsePageLink.delete(offset)
        }
        setCurrentItem(previous)
    }

    /**
     * With tempIndex 2, index 4 becomes 3 while index 2 stays 2; a tempIndex of -1 leaves every
     * index unchanged.
     */
    private fun offsetIndex(index: Int): Int {
        val tempIndex = ChangePageHelper.tempIndex
        return if (tempIndex > -1 && index > tempIndex) {
            index - 1
        } else {
            index
        }
    }

}
