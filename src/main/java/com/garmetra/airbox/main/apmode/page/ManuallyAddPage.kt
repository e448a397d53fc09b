/*
 * Builds a form view where the user types a device MAC address, a username and a password, checks
 * those entries, and hands them to a LifeService to connect or log in. The caller is expected to
 * run confirmData first; only when it returns true are the fields complete, and connect or login
 * then read the same fields again. Error callbacks such as errConnect and errLogin show a centered
 * toast and move focus back to the field to correct. Toasts and keyboard changes are all queued
 * with post, so they run on the view's UI thread after the current work. A TunnelData can be
 * stored and read back, but the page itself does nothing else with it.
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
import com.garmetra.airbox.main.apmode.data.DataMaker
import com.garmetra.airbox.main.apmode.data.LoginData
import com.garmetra.airbox.main.apmode.data.TunnelData
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.tools.MyLog

/**
 * The context must not be null: the !! throws a NullPointerException before the layout is
 * inflated.
 */
class ManuallyAddPage(context: Context?) : FrameLayout(context!!) {
    private val m_edtMacAddr: EditText
    private val m_edtUser: EditText
    private val m_edtPwd: EditText
    private val m_btnShowPwd: ImageButton
    private var m_dataTunnel: TunnelData? = null

    init {
        LayoutInflater.from(getContext()).inflate(R.layout.m_manually_add_page, this, true)
        m_edtMacAddr = findViewById(R.id.m_manually_macaddr)
        m_edtUser = findViewById(R.id.m_manually_username)
        m_edtPwd = findViewById(R.id.m_manually_password)
        m_btnShowPwd = findViewById(R.id.m_manually_btn_show_pwd)
        // The button's tag holds the show-password state as a Boolean, starting false so the
        // password begins masked; the click handler casts it, so it must never hold any other
        // type.
        m_btnShowPwd.tag = false
        m_btnShowPwd.setOnClickListener {
            // Flips the stored state and then reads it back, so isShown is the new state: a first
            // click turns false into true and shows the plain text.
            var isShown:Boolean = m_btnShowPwd.tag as Boolean
            m_btnShowPwd.tag = !isShown
            isShown = m_btnShowPwd.tag as Boolean

            if (isShown) {
                m_btnShowPwd.setImageResource(R.drawable.m_ico_show_password)
                m_edtPwd.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                m_btnShowPwd.setImageResource(R.drawable.m_ico_hide_password)
                m_edtPwd.transformationMethod = PasswordTransformationMethod.getInstance()
            }
        }
    }

    /**
     * Shows the keyboard on the MAC field only when this view and all its ancestors are visible
     * (isShown); any other change, such as becoming hidden, closes it.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == View.VISIBLE && isShown)
            showKeyboard(m_edtMacAddr)
        else
            hideKeyboard()
    }

    fun setTunnel(data: TunnelData?) {
        m_dataTunnel = null
        m_dataTunnel = data
    }

    fun getTunnel(): TunnelData? {
        return this.m_dataTunnel
    }

    /**
     * Checks the fields in screen order and stops at the first problem, showing its message and
     * focusing that field; for example an 11-character MAC fails the length check before the
     * username is looked at. Returns true and hides the keyboard only when every check passes.
     */
    fun confirmData(): Boolean {
        val strMac = getMacAddr()
        if (strMac.isEmpty()) {
            showMessage(resources.getString(R.string.m_input_mac))
            showKeyboard(m_edtMacAddr)
            return false
        }
        // MAC address is expected as 12 characters without separators
        if (strMac.length != 12) {
            showMessage(resources.getString(R.string.m_input_mac_len))
            showKeyboard(m_edtMacAddr)
            return false
        }
        if (getUsername().isEmpty()) {
            showMessage(resources.getString(R.string.m_input_username))
            showKeyboard(m_edtUser)
            return false
        }
        if (getPassword().isEmpty()) {
            showMessage(resources.getString(R.string.m_input_password))
            showKeyboard(m_edtPwd)
            return false
        }
        hideKeyboard()
        return true
    }

    /**
     * Upper-cased, so "aabbccddeeff" becomes "AABBCCDDEEFF"; validation, connect and login all use
     * this same form.
     */
    fun getMacAddr(): String {
        return m_edtMacAddr.text.toString().uppercase()
    }

    fun getUsername(): String {
        return m_edtUser.text.toString()
    }

    fun getPassword(): String {
        return m_edtPwd.text.toString()
    }

    fun errConnect() {
        showMessage(resources.getString(R.string.m_unable_connect))
        showKeyboard(m_edtMacAddr)
    }

    fun errLogin() {
        showMessage(resources.getString(R.string.m_incorrect_login))
        showKeyboard(m_edtUser)
    }

    fun errNotSuppot() {
        showMessage(resources.getString(R.string.m_model_not_support))
        showKeyboard(m_edtMacAddr)
    }

    fun showMessage(str: String?) {
        post {
            val toast = Toast.makeText(context, str, Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        }
    }

    /**
     * A null argument falls back to the MAC field. Focus is requested before showSoftInput because
     * the input method only opens for the focused view.
     */
    fun showKeyboard(edt: EditText?) {
        post {
            if (edt == null) {
                m_edtMacAddr.requestFocus()
                val manager =
                    m_edtMacAddr.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                manager.showSoftInput(m_edtMacAddr, 0)
            } else {
                edt.requestFocus()
                val manager =
                    edt.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                manager.showSoftInput(edt, 0)
            }
        }
    }

    /**
     * Uses this page's window token, so it closes the keyboard for whichever field in the window
     * holds it.
     */
    fun hideKeyboard() {
        post {
            val context = context
            val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            manager.hideSoftInputFromWindow(windowToken, 0)
        }
    }

    /**
     * The upper-cased MAC is passed as both the UUID and the MAC, along with the typed username
     * and password.
     */
    fun connect(srvAPI: LifeService, strVendor: String?) {
        srvAPI.doConnect(
            TV_UUID = getMacAddr(),
            TV_MAC = getMacAddr(),
            vendor = strVendor,
            username = getUsername(),
            password = getPassword(),
            type = 5)
    }

    /**
     * Unlike connect, the credentials come from the arguments rather than the fields; only the MAC
     * is read from the form, and it goes both to doLogin and to DataMaker.create with a new
     * LoginData and the "get" action. The built JSON is logged at error level.
     */
    fun login(srvAPI: LifeService, strVendor: String?, strUser: String?, strPassword: String?, strCGI: String?) {
        val data = LoginData()
        val strJSON = DataMaker.create(strVendor, getMacAddr(), "get", data)
        MyLog.e("ManuallyAddPage", "ManuallyAddPage login strJSON=$strJSON")
        srvAPI.doLogin(getMacAddr(),
            username = strUser,
            password = strPassword,
            p2pJSON = strJSON)
    }
}
