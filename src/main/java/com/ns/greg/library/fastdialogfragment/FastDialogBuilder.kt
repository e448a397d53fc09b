/*
 * Collects dialog settings into a Bundle under string keys and pairs them with a listener for one
 * Fast2DialogFragment created with the builder. Setters only write to the bundle and return the
 * builder for chaining. The build method attaches the bundle as the fragment's arguments and shows
 * it in a fragment transaction.
 */
package com.ns.greg.library.fastdialogfragment

import android.os.Bundle

import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentManager

import com.ns.greg.library.fastdialogfragment.listener.SimpleFastDialogListener

public class FastDialogBuilder {

    private val fragment: Fast2DialogFragment
    /**
     * Stays null until build, which fills it with the default from DialogWindowProperty.Builder.
     */
    private var dialogWindowProperty: DialogWindowProperty? = null
    private val bundle = Bundle()

    init {
        fragment = Fast2DialogFragment()
    }

    public fun setLayout(@LayoutRes layoutId: Int): FastDialogBuilder {
        bundle.putInt("layout", layoutId)
        return this
    }

    public fun setTitle(@StringRes titleId: Int): FastDialogBuilder {
        bundle.putInt("title.res", titleId)
        return this
    }

    /**
     * A null message is stored under the key as is.
     */
    public fun setMessage(string: String?): FastDialogBuilder {
        bundle.putString("message.str", string)
        return this
    }

    public fun setPositiveButtonLabel(@StringRes labelId: Int): FastDialogBuilder {
        bundle.putInt("label.positive.res", labelId)
        return this
    }

    public fun setNegativeButtonLabel(@StringRes labelId: Int): FastDialogBuilder {
        bundle.putInt("label.negative.res", labelId)
        return this
    }

    /**
     * The listener goes straight to the fragment, not into the bundle, so it is not part of the
     * arguments.
     */
    public fun setSimpleDialogListener(listener: SimpleFastDialogListener?): FastDialogBuilder {
        fragment.setListener(listener)
        return this
    }

    @JvmOverloads
    public fun build(fragmentManager: FragmentManager, tag: String? = "") {
        if (dialogWindowProperty == null)
            dialogWindowProperty = DialogWindowProperty.Builder().build()
        bundle.putParcelable("window.properties", dialogWindowProperty)
        fragment.arguments = bundle
        // Any fragment already under this tag is removed in the same transaction, so only one copy
        // is left.
        val prev = fragmentManager.findFragmentByTag(tag)
        val ft = fragmentManager.beginTransaction()
        if (prev != null) {
            ft.remove(prev)
        }
        // Popping this back stack entry reverses both the removal and the add.
        ft.addToBackStack(tag)
        ft.add(fragment, tag)
        ft.commitAllowingStateLoss()
        // Runs the commit now, so the fragment is added before build returns.
        fragmentManager.executePendingTransactions()
    }
}
