/*
 * Exposes a mutable list of fragments to a ViewPager through FragmentStatePagerAdapter. Pages are
 * identified by fragment class rather than by instance, so no two pages share a class. Adding,
 * removing and swapping all edit the list and then call notifyDataSetChanged. The pager then asks
 * getItemPosition where each live fragment belongs. setRebuildMap arms a flag that makes
 * getItemPosition report the two map fragment classes as gone, so the pager recreates them.
 * saveState returns null, so no page state is kept.
 */
package com.garmetra.airbox.main.v2.widget.viewPager

import android.os.Parcelable
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.garmetra.airbox.main.v2.favorite.map.google.FavoriteGoogleMapFragment
import com.garmetra.airbox.main.v2.whole.map.google.WholeGoogleMapFragment
import com.garmetra.airbox.tools.recyclerview.BaseAdapterHelper
import com.ns.greg.library.fancy_logger.FancyLogger

/**
 * Both arguments are force-unwrapped, so a null manager or list throws here; the list is copied,
 * so later changes to the caller's list do not reach the pager.
 */
class CustomFragmentAdapter(fragmentManager: FragmentManager?,
                            fragmentList: ArrayList<Fragment>?) : FragmentStatePagerAdapter(fragmentManager!!) {

    private val fragmentList: MutableList<Fragment> = ArrayList(fragmentList!!)
    /**
     * Counts map fragments reported as POSITION_NONE since setRebuildMap; the flag is cleared once
     * this reaches 2.
     */
    private var rebuildCount: Int = 0
    private var rebuildMap = false

    override fun getItem(position: Int): Fragment {
        FancyLogger.e(TAG, "getItem, position: $position, fragment: ${fragmentList[position].javaClass.simpleName}", 3)
        return fragmentList[position]
    }

    override fun getCount(): Int {
        return fragmentList.size
    }

    /**
     * While a rebuild is armed, each map fragment returns POSITION_NONE. The first non-map
     * fragment queried after two such answers turns the rebuild off and then falls through to the
     * normal class lookup.
     */
    override fun getItemPosition(item: Any): Int {
        // Map fragments are forced to be recreated while a rebuild is pending
        if (rebuildMap) {
            if (item.javaClass == WholeGoogleMapFragment::class.java ||
                item.javaClass == FavoriteGoogleMapFragment::class.java) {
                rebuildCount++
                return POSITION_NONE
            } else if (rebuildCount >= 2) {
                rebuildMap = false
                rebuildCount = 0
            }
        }

        // The lookup matches on class, so any instance of a listed class maps to that class's
        // slot.
        val index = getIndex(item as Fragment)
        FancyLogger.e(TAG, "getItemPosition, fragment: ${item.javaClass.simpleName}, position: $index", 3)
        return if (index != -1) {
            index
        } else {
            POSITION_NONE
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as Fragment
        FancyLogger.e(TAG, "instantiateItem, position : $position, fragment: ${fragment.javaClass.simpleName}", 3)
        val listFragment = fragmentList[position]
        // Keeps the list pointing at the instance the pager actually holds (possibly one restored
        // by the manager), so getFragment returns the live page.
        if (fragment.javaClass == listFragment.javaClass) {
            fragmentList[position] = fragment
        } else {
            return listFragment
        }
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        super.destroyItem(container, position, item)
        FancyLogger.e(TAG, "destroyItem, position : $position, fragment: ${item.javaClass.simpleName}", 3)
    }

    fun getFragment(index: Int): Fragment? {
        return BaseAdapterHelper.getListItem(fragmentList, index)
    }

    fun addFragment(fragment: Fragment) {
        // A fragment whose class is already listed is ignored, with only a log line.
        if (checkContains(fragment))
            FancyLogger.e(TAG, "${fragment.javaClass.simpleName} is added", 3)
        else {
            FancyLogger.e(TAG, "addFragment : ${fragment.javaClass.simpleName}", 3)
            fragmentList.add(fragment)
            super.notifyDataSetChanged()
        }
    }

    fun removeFragment(index: Int) {
        // An index outside the list throws before anything changes.
        FancyLogger.e(TAG, "removeFragment : ${fragmentList[index].javaClass.simpleName}", 3)
        fragmentList.removeAt(index)
        super.notifyDataSetChanged()
    }

    /**
     * Removes [from] index and replaces the fragment which is at the [to] index
     */
    fun swapFragment(from: Int, to: Int) {
        // The fragment at from overwrites the one at to, then from is removed. For [A,B,C] with
        // swap(2,0) this gives [C,B,C] and then [C,B].
        fragmentList[to] = fragmentList[from]
        fragmentList.removeAt(from)
        super.notifyDataSetChanged()
    }

    fun setRebuildMap() {
        rebuildCount = 0
        rebuildMap = true
    }

    private fun checkContains(item: Any): Boolean {
        fragmentList.forEach {
            if (it.javaClass == item.javaClass) {
                return true
            }
        }
        return false
    }

    /**
     * Returns the first slot holding the same class, or -1 for an empty list or no match.
     */
    private fun getIndex(fragment: Fragment): Int {
        val size = fragmentList.size
        if (size > 0) {
            var i = 0
            do {
                if (fragmentList[i].javaClass == fragment.javaClass) {
                    return i
                }
            } while (++i < size)
        }
        return -1
    }

    /**
     * Returning null stops the base class from saving page fragments' states across recreation.
     */
    override fun saveState(): Parcelable? {
        return null
    }

    companion object {
        private const val TAG = "CustomFragmentAdapter"
    }

}
