/*
 * Builds one FastDialogBuilder and calls build twice with the same tag on a FragmentActivity.
 * After the main looper drains, the latest dialog must be a showing AlertDialog with the OK and
 * Cancel labels, and pressing its negative button must dismiss it.
 */
package com.ns.greg.library.fastdialogfragment

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.garmetra.airbox.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FastDialogBuilderTest {
    @Test
    fun showsTheDialogWithItsButtonsAgainOnASecondBuild() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val builder = FastDialogBuilder().setTitle(R.string.app_name).setMessage("Hello")
            .setPositiveButtonLabel(android.R.string.ok).setNegativeButtonLabel(android.R.string.cancel)
        builder.build(activity.supportFragmentManager, "fast")
        // a second build while the first is shown replaces it (gaps.md §10 #76)
        builder.build(activity.supportFragmentManager, "fast")
        // Fragment transactions are committed asynchronously, so the looper is drained before the
        // dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(android.R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        assertEquals(activity.getString(android.R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // A second drain lets the dismissal started by the button run before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
    }
}
