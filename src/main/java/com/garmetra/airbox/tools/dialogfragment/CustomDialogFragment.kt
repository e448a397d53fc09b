/*
 * Options gathers the dialog's settings into a Bundle. Its create attaches that Bundle as the
 * fragment's arguments, sets the listener and shows the fragment under a tag. onCreateDialog later
 * reads the arguments back, treating 0 or absence as "not shown", then fills the inflated frame
 * and wires the buttons. onStart then sizes the window. Each listener call passes the fragment's
 * tag, so one listener can tell several dialogs apart.
 */
package com.garmetra.airbox.tools.dialogfragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.garmetra.airbox.R

/**
 * The app's dialog: a frame (layout pm_custom_dialog, root pm_dialog_lay) with an optional title,
 * message, custom layout and positive/negative buttons (positive_btn, negative_btn). The listener
 * hears the dialog shown, its buttons clicked and its dismissal, each with the dialog's tag; a
 * button with no click listener closes the dialog.
 */
class CustomDialogFragment : DialogFragment() {

    /**
     * Each listener kind is tested with its own safe cast, so one listener may implement any
     * subset of the three.
     */
    interface CustomDialogInterface {
        interface onShowListener {
            fun onDialogShow(tag: String?, dialog: Dialog?)
        }

        interface onClickListener {
            fun onDialogButtonClick(tag: String?, dialog: Dialog?, which: Int)
        }

        interface onDismissListener {
            fun onDialogDismiss(tag: String?)
        }
    }

    /** Any of the CustomDialogInterface listeners, or null. */
    var listener: Any? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val frame = layoutInflater.inflate(R.layout.pm_custom_dialog, null)
        // getInt yields 0 for a missing key, so an unset title and a title of 0 are both skipped.
        args.getInt(ARG_TITLE).takeIf { it != 0 }?.let { showText(frame, R.id.pm_dialog_title, getString(it)) }
        // A string message wins over a resource id. With neither, the message view is left as the
        // layout defines it.
        val message = args.getString(ARG_MESSAGE) ?: args.getInt(ARG_MESSAGE_ID).takeIf { it != 0 }?.let { getString(it) }
        message?.let { showText(frame, R.id.pm_dialog_message, it) }
        args.getInt(ARG_LAYOUT).takeIf { it != 0 }?.let {
            val content = frame.findViewById<FrameLayout>(R.id.pm_dialog_content)
            // The layout is attached directly into the content frame, so its own layout params
            // apply inside it.
            layoutInflater.inflate(it, content, true)
        }
        setUpButton(frame, dialog, R.id.positive_btn, args.getInt(ARG_POSITIVE), DialogInterface.BUTTON_POSITIVE)
        setUpButton(frame, dialog, R.id.negative_btn, args.getInt(ARG_NEGATIVE), DialogInterface.BUTTON_NEGATIVE)
        dialog.setContentView(frame)
        dialog.setOnShowListener {
            (listener as? CustomDialogInterface.onShowListener)?.onDialogShow(tag, dialog)
        }
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // For example, a 1080-px-wide screen gives a 972 px dialog. The height wraps the content.
        val width = (resources.displayMetrics.widthPixels * WIDTH_RATIO).toInt()
        dialog?.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // This runs after the fragment's own dismissal handling.
        super.onDismiss(dialog)
        (listener as? CustomDialogInterface.onDismissListener)?.onDialogDismiss(tag)
    }

    private fun showText(frame: View, id: Int, text: String) {
        val view = frame.findViewById<TextView>(id)
        view.text = text
        view.visibility = View.VISIBLE
    }

    private fun setUpButton(frame: View, dialog: Dialog, id: Int, label: Int, which: Int) {
        // An unset label leaves the button as the layout has it, with no click handler.
        if (label == 0) return
        val button = frame.findViewById<Button>(id)
        button.setText(label)
        button.visibility = View.VISIBLE
        button.setOnClickListener {
            // The listener is read at click time, not when the button is wired.
            val clickListener = listener as? CustomDialogInterface.onClickListener
            if (clickListener != null) {
                clickListener.onDialogButtonClick(tag, dialog, which)
            } else {
                // When a click listener is present, closing the dialog is left to that listener.
                dialog.dismiss()
            }
        }
    }

    /**
     * What a dialog shows; create(..) shows it. Title, message and button labels are string
     * resources (0 = none), the layout a layout resource.
     */
    class Options(private val listener: Any?) {
        /**
         * Holds every setting until create hands it to the fragment as its arguments.
         */
        private val args = Bundle()

        fun setTitle(title: Int): Options = apply { args.putInt(ARG_TITLE, title) }

        fun setMessage(message: Int): Options = apply { args.putInt(ARG_MESSAGE_ID, message) }

        fun setMessage(message: String?): Options = apply { args.putString(ARG_MESSAGE, message) }

        fun setPositiveLabel(label: Int): Options = apply { args.putInt(ARG_POSITIVE, label) }

        fun setNegativeLabel(label: Int): Options = apply { args.putInt(ARG_NEGATIVE, label) }

        fun setLayout(layout: Int): Options = apply { args.putInt(ARG_LAYOUT, layout) }

        fun create(fragmentManager: androidx.fragment.app.FragmentManager, tag: String): CustomDialogFragment {
            val fragment = CustomDialogFragment()
            fragment.arguments = args
            fragment.listener = listener
            // The tag given here is the one every listener callback receives.
            fragment.show(fragmentManager, tag)
            return fragment
        }
    }

    companion object {
        private const val WIDTH_RATIO = 0.9
        private const val ARG_TITLE = "title"
        private const val ARG_MESSAGE = "message"
        private const val ARG_MESSAGE_ID = "message.id"
        private const val ARG_POSITIVE = "positive"
        private const val ARG_NEGATIVE = "negative"
        private const val ARG_LAYOUT = "layout"
    }
}
