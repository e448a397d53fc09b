/*
 * Builds a login page for a device on the local network, with a user field, a password field and a
 * show/hide toggle. confirmData checks only that the password is filled in. login then sends a
 * fixed username and the entered password through LifeService, using a "get" request built from an
 * empty LoginData and the stored MAC address. errConnect and errLogin report failures with toasts,
 * and keyboard changes are posted to the view's UI thread.
 */
package com.garmetra.airbox.main.apmode.page

import android.annotation.SuppressLint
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
import com.garmetra.airbox.main.apmode.data.DataMaker
import com.garmetra.airbox.main.apmode.data.LoginData
import com.garmetra.airbox.service.LifeService

@SuppressLint("ViewConstructor")
class LANLoginPage: FrameLayout {
    private val m_edtUser: EditText
    private val m_edtPwd: EditText
    private val m_btnShowPwd: ImageButton
    val macAddr:String
    /**
     * Of the constructor arguments only macAddr is kept; it is used later to build the login
     * request.
     */
    constructor(context: Context?,uid:String, macAddr: String,m_strIPAddr:String,m_nWebPort:Int): super(context!!){
        this.macAddr = macAddr
        LayoutInflater.from(context).inflate(R.layout.m_login_page,this,true)
        m_edtUser = findViewById(R.id.m_login_username)
        m_edtPwd = findViewById(R.id.m_login_password)
        m_btnShowPwd = findViewById(R.id.m_login_btn_show_pwd)
        // The tag must start as a Boolean because the click handler casts it. Each click flips it,
        // and true shows the password in plain text with the open-eye icon.
        m_btnShowPwd.tag = false
        m_btnShowPwd.setOnClickListener {
            val bool = !(m_btnShowPwd.tag as Boolean)
            m_btnShowPwd.tag = bool
            if (m_btnShowPwd.tag as Boolean){
                m_btnShowPwd.setImageResource(R.drawable.btn_eye)
                m_edtPwd.transformationMethod = HideReturnsTransformationMethod.getInstance()
            }else{
                m_btnShowPwd.setImageResource(R.drawable.btn_eye_close)
                m_edtPwd.transformationMethod = PasswordTransformationMethod.getInstance()
            }
        }
    }
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if(visibility == VISIBLE && isShown)
            showKeyboard(m_edtUser)
        else
            hideKeyboard()
    }

    fun confirmData():Boolean{
        if(m_edtPwd.text.toString().isEmpty()){
            var strInput = resources.getString(R.string.m_input_password)
            showMessage(strInput)
            showKeyboard(m_edtPwd)
            return false
        }
        hideKeyboard()
        return true
    }

    fun getPassword():String{
        return m_edtPwd.text.toString();
    }
    fun errConnect() {

        var strUnable = resources.getString(R.string.m_unable_connect);
        showMessage(strUnable)
    }

    /**
     * After a rejected login, focus returns to the user field if it is enabled, otherwise to the
     * password field.
     */
    fun errLogin() {
        val str = resources.getString(R.string.m_incorrect_login)
        showMessage(str)
        if( m_edtUser.isEnabled)
            showKeyboard(m_edtUser);
        else
            showKeyboard(m_edtPwd);
    }

    private fun showMessage(str:String){
        post {
            val toast1 = Toast.makeText(context, str,Toast.LENGTH_SHORT)
            toast1.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL, 0,0)
            toast1.show()
        }
    }
    fun showKeyboard(edt: EditText?) {
        post {
            // A null argument picks the user field when it is enabled and the password field
            // otherwise, the same choice errLogin makes.
            if(edt == null){
                val frmEdt:EditText = if(m_edtUser.isEnabled) m_edtUser
                else m_edtPwd
                frmEdt.requestFocus()
                (frmEdt.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(frmEdt, 0)
            }else{
                edt.requestFocus()
                (edt.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(edt, 0)
            }
        }
    }
    fun hideKeyboard() {
        post {
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(windowToken,0)
        }
    }

    /**
     * Wraps an empty LoginData with the MAC address and the "get" action, then calls doLogin with
     * the device id, username and current password.
     */
    fun login(srvAPI: LifeService, strVendor:String, strDUID:String, strCGI:String?){
        val l = LoginData()
        val json = DataMaker.create(strVendor,macAddr,
            "get",l
        )
        srvAPI.doLogin(strDUID,username,getPassword(), json)
    }
    /**
     * The getter always returns "admin"; the user field's text is never read.
     */
    val username:String
        get() = "admin"
}
