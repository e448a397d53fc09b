package com.garmetra.airbox.main.v2.utils

import androidx.fragment.app.Fragment
import com.garmetra.airbox.main.v2.widget.viewPager.CustomFragmentAdapter
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager

@Suppress("unused")
object ChangePageHelper {
    /**
     * -1 means no web map fragment is attached; otherwise it holds the page index that the web
     * fragment stands in for.
     */
    private var attachedIndex = -1

    @JvmStatic
    var tempIndex = -1
        private set

    /**
     * Switch the pool of fragment: drops the fragments added beyond the fixed tabs
     * (keeping the attached web map fragment, if any) and shows the given page.
     */
    @JvmStatic
    fun switchTabFragment(noSwipeViewPager: CustomViewPager, switchIndex: Int) {
        val hasWebMap = attachedIndex > -1
        val fragmentAdapter = noSwipeViewPager.getAdapter() as CustomFragmentAdapter
        var i = fragmentAdapter.getCount()
        // Keeps the 4 fixed tabs, plus the web map page when one is attached. With 7 pages and a
        // web map, pages 6 and 5 go and 5 remain. Removing from the end keeps lower indices valid.
        while (i > 4 + if (hasWebMap) 1 else 0) {
            i--
            noSwipeViewPager.clearCached(i)
            fragmentAdapter.removeFragment(i)
        }
        noSwipeViewPager.setCurrentItem(switchIndex)
    }
    /**
     * Add the fragment to pool
     */
    @JvmStatic
    fun addFragment(viewPager: CustomViewPager, fragment: Fragment) {
        val fragmentAdapter = viewPager.getAdapter() as CustomFragmentAdapter
        fragmentAdapter.addFragment(fragment)
        viewPager.setCurrentItem(fragmentAdapter.getCount() - 1)
    }

    @JvmStatic
    fun showPreviousFragment(viewPager: CustomViewPager) {
        val fragmentAdapter = viewPager.getAdapter() as CustomFragmentAdapter?
        viewPager.backToPrevious()
        var count: Int
        // The pager has already moved back by the time the last page is dropped; the first 4 pages
        // are never removed here.
        if ((fragmentAdapter!!.getCount().also { count = it }) > 4) {
            fragmentAdapter.removeFragment(count - 1)
        }
    }

    fun getCurrentFragment(viewPager: CustomViewPager): Fragment? {
        return (viewPager.getAdapter() as CustomFragmentAdapter?)?.getFragment(viewPager.getCurrentItem())
    }

    fun attachWebMapFragment(viewPager: CustomViewPager, fragment: Fragment, index: Int) {
        // Only one web fragment is attached at a time; later calls do nothing until
        // webFragmentAttached resets both indices.
        if (attachedIndex == -1) {
            val fragmentAdapter = viewPager.getAdapter() as CustomFragmentAdapter
            fragmentAdapter.addFragment(fragment)
            attachedIndex = index
            tempIndex = fragmentAdapter.getCount() - 1
        }
    }

    /**
     * switch the temp web fragment to index of original map fragment.
     * @param viewPager    The ViewPager to show Fragment.
     * @return      The current page index, or -1 if no web fragment is attached
     */
    @JvmStatic
    fun webFragmentAttached(viewPager: CustomViewPager): Int {
        if (attachedIndex > -1) {
            var index = viewPager.getCurrentItem()
            val fragmentAdapter = viewPager.getAdapter() as CustomFragmentAdapter

            fragmentAdapter.swapFragment(tempIndex, attachedIndex)
            // On one of the first 4 pages, a blank Fragment is appended and the page at tempIndex
            // removed, so the count is unchanged; otherwise the returned index is one below the
            // current item.
            if (index < 4) {
                fragmentAdapter.addFragment(Fragment())
                fragmentAdapter.removeFragment(tempIndex)
            } else {
                index--
            }

            attachedIndex = -1
            tempIndex = -1

            return index
        }
        return -1
    }
}
