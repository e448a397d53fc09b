/*
 * Robolectric tests of MainActivity's shell. The pager, the four bottom-bar tab ids and the
 * helpers for the current page, clicks and button images all read from the activity launched for
 * the test. Tests drive the UI by clicking views and calling onBackPressed, then idle the main
 * looper so posted work has run before they assert.
 */
package com.garmetra.airbox

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.garmetra.airbox.main.v2.favorite.list.FavoriteListFragment
import com.garmetra.airbox.main.v2.favorite.map.google.FavoriteGoogleMapFragment
import com.garmetra.airbox.main.v2.menus.MenuFragment
import com.garmetra.airbox.main.v2.whole.list.WholeListFragment
import com.garmetra.airbox.main.v2.whole.map.google.WholeGoogleMapFragment
import com.garmetra.airbox.main.v2.widget.viewPager.CustomFragmentAdapter
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import com.garmetra.airbox.tools.dialogfragment.CustomDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The shell's jobs through MainActivity: tabs (J2), top bar (J3), a pushed page and Back (J4), waiting overlay (J6). */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit creates a new instance of the test class for each test method, so each test launches
     * its own app through AppStart, which also idles the looper.
     */
    private val activity = AppStart.launch().get()
    private val pager = activity.findViewById<CustomViewPager>(R.id.pm_main_view_pager)
    /**
     * Tab ids in pager order: the button at index i is expected to show pager page i.
     */
    private val tabs = intArrayOf(R.id.pm_bottom_bar_whole_list, R.id.pm_bottom_bar_whole_map,
        R.id.pm_bottom_bar_favorite_list, R.id.pm_bottom_bar_favorite_map)

    /**
     * The fragment the adapter holds for the page currently shown, read through
     * CustomFragmentAdapter.getFragment.
     */
    private fun page() = (pager.adapter as CustomFragmentAdapter).getFragment(pager.currentItem)

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        // Idling after the click lets posted work, such as the page switch, run before the caller
        // asserts.
        AppStart.idle()
    }

    /**
     * The resource id that the ImageButton's current drawable was created from, as Robolectric's
     * shadow records it; used to compare top-bar icons.
     */
    private fun imageOf(id: Int) = shadowOf(activity.findViewById<ImageButton>(id).drawable).createdFromResId

    @Test
    fun bottomBarSwitchesTabsAndMarksTheTabShown() {
        val pages = listOf(WholeListFragment::class, WholeGoogleMapFragment::class,
            FavoriteListFragment::class, FavoriteGoogleMapFragment::class)
        // Visits the tabs out of order (2, 1, 3, 0), so each switch leaves a different tab, and
        // ends back on the first.
        for (tab in intArrayOf(2, 1, 3, 0)) {
            click(tabs[tab])
            assertEquals(tab, pager.currentItem)
            assertTrue(pages[tab].isInstance(page()))
            val pressed = ContextCompat.getColor(activity, R.color.bottom_bar_pressed_color)
            val normal = ContextCompat.getColor(activity, R.color.bottom_bar_default_color)
            // Every tab button's background must be a ColorDrawable. Exactly the selected tab has
            // the pressed colour; all others have the default.
            val colours = tabs.map { (activity.findViewById<View>(it).background as ColorDrawable).color }
            assertEquals(tabs.indices.map { if (it == tab) pressed else normal }, colours)
        }
    }

    @Test
    fun eachTabSetsTheTopBarAndGetsItsClicks() {
        val left = activity.findViewById<View>(R.id.pm_top_bar_left_button)
        // For each tab, in order: the left button's visibility and the right button's image. The
        // third and fourth tabs expect the same resource id.
        val expected = listOf(
            View.VISIBLE to R.drawable.pm_top_bar_main_add_device, View.GONE to R.drawable.pm_expand_more_icon,
            View.VISIBLE to 2131231041, View.GONE to 2131231041)
        for ((tab, bar) in expected.withIndex()) {
            click(tabs[tab])
            assertEquals(activity.getString(R.string.app_name), activity.findViewById<TextView>(R.id.pm_top_bar_title).text)
            assertEquals(bar.first, left.visibility)
            assertEquals(bar.second, imageOf(R.id.pm_top_bar_right_button))
        }
        // the left button of the all-devices list opens its level table
        click(tabs[0])
        click(R.id.pm_top_bar_left_button)
        val dialog = activity.supportFragmentManager.findFragmentByTag("all.info") as CustomDialogFragment
        assertTrue(dialog.dialog!!.isShowing)
    }

    @Test
    fun pagePushedOverTheTabsTakesTheBarsAndBackReturns() {
        click(R.id.pm_top_bar_right_button)
        // The menu page is pushed at index 4, after the four tabs.
        assertEquals(4, pager.currentItem)
        assertTrue(page() is MenuFragment)
        assertEquals(R.drawable.icon_logo, imageOf(R.id.pm_top_bar_left_button))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pm_top_bar_right_button).visibility)

        activity.onBackPressed()
        AppStart.idle()
        // After Back, the pager is on the first tab again, and the adapter holds four pages, so
        // the pushed page was removed.
        assertEquals(0, pager.currentItem)
        assertEquals(4, pager.adapter!!.count)
        assertEquals(R.drawable.pm_top_bar_main_info, imageOf(R.id.pm_top_bar_left_button))

        // on a tab, Back leaves the app
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun waitingOverlayShowsThePageMessageUntilHidden() {
        val root = activity.findViewById<ViewGroup>(R.id.pm_main_root)
        // The overlay is taken to be the root's last child, and its message view is looked up
        // inside it.
        val message = root.getChildAt(root.childCount - 1).findViewById<TextView>(R.id.m_progress_txt_msg)
        val list = page() as WholeListFragment
        list.showWaitingPage("Loading the boxes")
        AppStart.idle()
        assertTrue(message.isShown)
        assertEquals("Loading the boxes", message.text.toString())
        list.hideWaitingPage()
        AppStart.idle()
        assertTrue(!message.isShown)
    }
}
