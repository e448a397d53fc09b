package com.garmetra.airbox.tools

import androidx.fragment.app.FragmentManager
import com.garmetra.airbox.R
import com.garmetra.airbox.tools.dialogfragment.CustomDialogFragment

/**
 * The app's dialog presets. [listener] is null or implements CustomDialogFragment's
 * CustomDialogInterface listeners, which hear the dialog's tag.
 */
object DialogCreator {

    /** Tag of the message dialogs. */
    const val MESSAGE_TAG = "onlyMessage"

    /** Tag of the second kind of message dialog (its listener does not treat it as "onlyMessage"). */
    const val MESSAGE_2_TAG = "onlyMessage2"

    /** Tag of the yes/no dialogs. */
    const val YES_NO_TAG = "yesno"

    fun createOptions(listener: Any?): CustomDialogFragment.Options = CustomDialogFragment.Options(listener)

    fun MessageType(listener: Any?, title: Int, message: String?, ok: Int, fragmentManager: FragmentManager) {
        createOptions(listener).setTitle(title).setMessage(message).setPositiveLabel(ok).create(fragmentManager, MESSAGE_TAG)
    }

    fun MessageType(listener: Any?, title: Int, message: Int, ok: Int, fragmentManager: FragmentManager) {
        createOptions(listener).setTitle(title).setMessage(message).setPositiveLabel(ok).create(fragmentManager, MESSAGE_TAG)
    }

    fun MessageType2(listener: Any?, title: Int, message: String?, ok: Int, fragmentManager: FragmentManager) {
        createOptions(listener).setTitle(title).setMessage(message).setPositiveLabel(ok).create(fragmentManager, MESSAGE_2_TAG)
    }

    fun MessageType2(listener: Any?, title: Int, message: Int, ok: Int, fragmentManager: FragmentManager) {
        createOptions(listener).setTitle(title).setMessage(message).setPositiveLabel(ok).create(fragmentManager, MESSAGE_2_TAG)
    }

    fun YesNoType(listener: Any?, title: Int, message: Int, yes: Int, no: Int, fragmentManager: FragmentManager) {
        createOptions(listener).setTitle(title).setMessage(message).setPositiveLabel(yes).setNegativeLabel(no)
            .create(fragmentManager, YES_NO_TAG)
    }

    /** Only the custom layout: it brings its own controls. */
    fun CustomViewType(listener: Any?, layout: Int, tag: String, fragmentManager: FragmentManager) {
        createOptions(listener).setLayout(layout).create(fragmentManager, tag)
    }

    /** A title over the custom layout, with OK and Cancel. */
    fun CustomViewType(listener: Any?, title: Int, layout: Int, tag: String, fragmentManager: FragmentManager) {
        createOptions(listener).setTitle(title).setLayout(layout).setPositiveLabel(R.string.m_ok)
            .setNegativeLabel(R.string.cancel).create(fragmentManager, tag)
    }

    /** The custom layout with the given button labels. */
    fun CustomViewType(listener: Any?, ok: Int, cancel: Int, layout: Int, tag: String, fragmentManager: FragmentManager) {
        createOptions(listener).setLayout(layout).setPositiveLabel(ok).setNegativeLabel(cancel).create(fragmentManager, tag)
    }
}
