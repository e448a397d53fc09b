/*
 * Shows a two-field form for a new password and reports the user's choice through local
 * broadcasts. init inflates the layout, then findView looks up the fields and buttons and attaches
 * one click listener and one touch listener that several views share. A tap on next runs
 * confirmData, and only if every check passes does it hide the keyboard and broadcast the
 * change-password action. The accepted text is kept in comfirmedPass because the intent carries no
 * extras. Cancel broadcasts a back action without checking anything.
 */
package com.garmetra.airbox.main.v2.userlogin.page

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.utils.EditTextUtils
import com.google.android.material.textfield.TextInputEditText
import java.lang.ref.WeakReference

/**
 * Page to change user password.
 */
class UserChangePasswordPage(context: Context) : FrameLayout(context) {

    /**
     * Both buttons share one listener, which tells them apart by comparing the clicked view with
     * these references.
     */
    private var nextBtn: TextView? = null
    private var cancelBtn: TextView? = null

    /**
     * Password and confirmation inputs; confirmData reads their text and puts its error messages
     * on them.
     */
    private var pass: TextInputEditText? = null
    private var passConfirm: TextInputEditText? = null

    /**
     * Set only after confirmData succeeds and left unchanged by a failed attempt, so it can still
     * hold an earlier accepted value.
     */
    var comfirmedPass: String? = null

    init {
        // attachToRoot is true, so the layout's views become children of this page; findView must
        // run after this or its lookups return null and the !! calls throw.
        LayoutInflater.from(context).inflate(R.layout.m_user_change_password_page, this, true)
        findView()
    }

    private fun findView() {

        pass = findViewById(R.id.user_password_edit)
        passConfirm = findViewById(R.id.user_password_confirm_edit)

        // Makes the same EditTextUtils call with the same arguments that the touch handler repeats
        // on each icon tap, so both fields start from that call's result.
        EditTextUtils.updatePasswordEtTransformationMethod(pass!!, 2, 2131230858, 2131230857)
        EditTextUtils.updatePasswordEtTransformationMethod(passConfirm!!, 2, 2131230858, 2131230857)

        nextBtn = findViewById(R.id.user_change_password_next_button)
        cancelBtn = findViewById(R.id.user_change_password_cancel_button)

        val onClickListener = CustomOnClickListener(this)
        nextBtn?.setOnClickListener(onClickListener)
        cancelBtn?.setOnClickListener(onClickListener)

        val onTouchListener = CustomOnTouchListener(this)
        pass?.setOnTouchListener(onTouchListener)
        passConfirm?.setOnTouchListener(onTouchListener)
    }

    private fun hideKeyboard() {
        // post defers the work to the view's message queue, so it runs after the current click has
        // been handled.
        post {
            val keyboard =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            keyboard.hideSoftInputFromWindow(
                windowToken
                , 0
            )
        }
    }

    private inner class CustomOnTouchListener(instance: UserChangePasswordPage) :
        View.OnTouchListener {

        private val instance: UserChangePasswordPage? = WeakReference(instance).get()

        @SuppressLint("ClickableViewAccessibility", "LogNotTimber")
        override fun onTouch(view: View, event: MotionEvent): Boolean {

            // Only the initial press is examined; move and up events fall through to return false.
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                when (view.id) {
                    R.id.user_password_edit,
                    R.id.user_password_confirm_edit -> {
                        // Touch on the right drawable toggles password visibility
                        if (event.x >= (view.width - (view as EditText).compoundDrawables[2].bounds.width())) {

                            // Reached when the press lands inside the right compound drawable's
                            // width, measured from the view's right edge. For example, with a view
                            // 600 px wide and a 48 px icon, x of 552 or more qualifies.
                            EditTextUtils.updatePasswordEtTransformationMethod(view, 2,
                                2131230858, 2131230857)
                            // Consuming the press keeps the EditText from handling it as an
                            // ordinary tap.
                            return true
                        }
                    }
                }
            }
            // Returning false lets the EditText handle every other touch itself, such as placing
            // the cursor.
            return false
        }
    }

    private inner class CustomOnClickListener(instance: UserChangePasswordPage) :
        View.OnClickListener {

        private val instance: UserChangePasswordPage? = WeakReference(instance).get()

        override fun onClick(view: View) {

            // The clicked view is matched against the stored button references, and any other view
            // does nothing.
            when (view) {

                instance!!.nextBtn -> {
                    // Validation runs first; on failure an error is already shown on a field and
                    // the keyboard stays open.
                    if (confirmData()) {
                        hideKeyboard()
                        sendChangePassword()
                    }
                }

                instance!!.cancelBtn -> {

                    // Cancel sends the back action without validating or clearing the fields.
                    val intent = Intent()
                    intent.action = "com.garmetra.airbox.userloginfragment.action.back"
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                }

                else -> {
                }
            }
        }

        private fun sendChangePassword() {
            // The intent has no extras; on this path the accepted password is held only in
            // comfirmedPass.
            val intent = Intent()
            intent.action = "com.garmetra.airbox.userloginfragment.action.send.change.password.command"
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }

        private fun confirmData(): Boolean {

            val pass = instance!!.pass!!.text.toString()
            val passConfirm = instance.passConfirm!!.text.toString()

            // Checks run in a fixed order and the first failure returns, so only one field gets an
            // error per click: empty password, empty confirmation, password under 8 characters,
            // then mismatch. For example, "abcdefg" fails on length before the two fields are
            // compared.
            if (pass == "" || pass == null) {
                instance.pass!!.error = resources.getString(R.string.dialog_no_password_entered)
                return false
            } else if (passConfirm == "" || passConfirm == null) {
                instance.passConfirm!!.error =
                    resources.getString(R.string.dialog_no_password_entered)
                return false
            } else if (pass.length < 8) {
                instance.pass!!.error =
                    resources.getString(R.string.m_err_password_len)
                return false
            }

            // Comparison is exact and case-sensitive, and the error goes on the confirmation
            // field.
            if (pass != passConfirm) {
                instance.passConfirm!!.error =
                    resources.getString(R.string.user_change_password_not_matched)
                return false
            }

            instance.comfirmedPass = pass

            return true
        }
    }
}
