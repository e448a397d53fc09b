/*
 * Builds a login page as a FrameLayout: it inflates its layout and wires a button that shows or
 * masks the password. The user name field is filled with a fixed value and disabled, so only the
 * password is typed, and getUsername returns the same literal. A caller checks input with
 * confirmData before reading getPassword, and calls errLogin after a rejected login to warn the
 * user and refocus the field. Keyboard and toast work is posted to the view's queue, and
 * visibility changes decide whether the soft keyboard is shown or hidden.
 */
package com.garmetra.airbox.main.apmode.page

import android.content.Context
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.Toast
import com.garmetra.airbox.R

/**
 * A null context throws at construction because of the non-null assertion passed to FrameLayout.
 */
class APMode_LoginPage (context: Context?) : FrameLayout(context!!) {
    private val m_edtUser: EditText
    private val m_edtPwd: EditText
    private val m_btnShowPwd: ImageButton

    init{
        LayoutInflater.from(context).inflate(R.layout.m_login_page,this,true)

        m_edtUser = findViewById(R.id.m_login_username)
        m_edtPwd = findViewById(R.id.m_login_password)
        m_btnShowPwd = findViewById(R.id.m_login_btn_show_pwd)
        // The tag holds the show-password state and must start as false, because the click handler
        // casts it to Boolean and a null tag would fail that cast.
        m_btnShowPwd.tag = false

        m_btnShowPwd.setOnClickListener {
            // The state is flipped first, so true means the password is now shown as plain text
            // with the open-eye icon.
            m_btnShowPwd.tag = !(m_btnShowPwd.tag as Boolean)
            if(m_btnShowPwd.tag as Boolean){
                m_btnShowPwd.setImageResource(R.drawable.airbox_eye_on)
                m_edtPwd.transformationMethod = HideReturnsTransformationMethod.getInstance()
            }else{
                m_btnShowPwd.setImageResource(R.drawable.airbox_eye_off)
                m_edtPwd.transformationMethod = PasswordTransformationMethod.getInstance()
            }
        }

        m_edtUser.setText("admin")
        m_edtUser.isEnabled = false
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // isShown also checks every ancestor, so the keyboard opens only when the page is really
        // on screen; any other change hides it.
        if (visibility == View.VISIBLE && this.isShown)
            showKeyboard(m_edtPwd)
        else
            hideKeyboard()
    }

    fun confirmData():Boolean{
        // An empty password shows a toast, refocuses the field and returns false without hiding
        // the keyboard.
        if(m_edtPwd.text.toString().isEmpty()){
            showMessage(this.resources.getString(R.string.m_input_password))
            showKeyboard(m_edtPwd)
            return false
        }

        hideKeyboard()
        return true
    }

    fun getUsername():String{
        return "admin"

    }

    fun getPassword():String{
        return m_edtPwd.text.toString()
    }

    fun errLogin(){
        showMessage(this.resources.getString(R.string.m_incorrect_password))
        showKeyboard(m_edtPwd)
    }

    private fun showMessage(str:String){
        post {
            val toast = Toast.makeText(context, str, Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        }
    }

    fun showKeyboard(edt: EditText?) {
        // Posted so it runs once the view is ready.
        post {
            if(edt == null){
                // A null argument also clears the typed password before focusing the field, which
                // the path with a given field does not do.
                m_edtPwd.setText("")
                m_edtPwd.requestFocus()
                val imm = m_edtPwd.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(m_edtPwd, 0)
            }else {
                edt.requestFocus()
                val imm = edt.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(edt, 0)
            }

        }
    }

    fun hideKeyboard() {
        // Posted so it runs once the view is ready.
        post {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(windowToken, 0)
        }
    }
}
