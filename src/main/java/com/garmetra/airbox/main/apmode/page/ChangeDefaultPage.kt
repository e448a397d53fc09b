/*
 * Builds a page that collects a new device name and a new password entered twice, checks them, and
 * sends them as a "set" request through LifeService. Each constructor inflates the same layout and
 * wires a show/hide toggle shared by both password fields; the one taking LoginData also limits
 * the name field based on the device's reported name length. A caller runs confirmData first and,
 * only when it returns true, reads getDeviceName and getPassword and passes them to setup. Toasts
 * and keyboard changes are queued with post so they run on the view's UI thread after the current
 * event.
 */
package com.garmetra.airbox.main.apmode.page

import android.annotation.SuppressLint
import android.content.Context
import android.text.InputType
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
import com.garmetra.airbox.main.apmode.data.ChangeDefaultData
import com.garmetra.airbox.main.apmode.data.DataMaker
import com.garmetra.airbox.main.apmode.data.LoginData
import com.garmetra.airbox.main.v2.addnew.AddFragment
import com.garmetra.airbox.service.LifeService
import com.ns.greg.library.easy_input_filter.CharacterType
import com.ns.greg.library.easy_input_filter.EasyInputFilter

@SuppressLint("ViewConstructor")
class ChangeDefaultPage:FrameLayout {
    private lateinit var m_edtDevName: EditText
    private lateinit var m_edtPassword: EditText
    private lateinit var m_edtConfirmPwd: EditText
    private lateinit var m_btnShowPwd: ImageButton
    private var nameMaxLength = 0
    constructor(context: Context?):super(context!!){
        LayoutInflater.from(context).inflate(R.layout.m_change_default_page,this,true)
        m_edtDevName = findViewById(R.id.m_change_default_edt_name)
        m_edtPassword = findViewById(R.id.m_change_default_edt_new_password)
        m_edtConfirmPwd = findViewById(R.id.m_change_default_edt_confirm_password)
        m_btnShowPwd = findViewById(R.id.m_change_default_btn_show_pwd)
        // The tag holds the visibility state as a Boolean and must start as false, because the
        // click handler casts it with as Boolean and a null tag would throw.
        m_btnShowPwd.tag = false
        m_btnShowPwd.setOnClickListener {
            // Flips the stored state. Starting from false, the first click stores true and shows
            // both passwords as plain text with the open-eye icon, and the next click masks them
            // again.
            val bool = !(m_btnShowPwd.tag as Boolean)
            m_btnShowPwd.tag = bool
            if (m_btnShowPwd.tag as Boolean){
                m_btnShowPwd.setImageResource(R.drawable.btn_eye)
                m_edtPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
                m_edtConfirmPwd.transformationMethod = HideReturnsTransformationMethod.getInstance()
            }else{
                m_btnShowPwd.setImageResource(R.drawable.btn_eye_close)
                m_edtPassword.transformationMethod = PasswordTransformationMethod.getInstance()
                m_edtConfirmPwd.transformationMethod = PasswordTransformationMethod.getInstance()
            }
        }
    }
    constructor(context: Context?, data: LoginData):super(context!!){
        // The limit is read first because it chooses the filters below; apart from inputType and
        // these filters, this constructor sets up the page the same way as the other one.
        nameMaxLength = data.objBasic.nNameMaxLen
        LayoutInflater.from(context).inflate(R.layout.m_change_default_page,this,true)
        m_edtDevName = findViewById(R.id.m_change_default_edt_name)
        // Plain text without keyboard suggestions for the device name.
        m_edtDevName.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        m_edtPassword = findViewById(R.id.m_change_default_edt_new_password)
        m_edtConfirmPwd = findViewById(R.id.m_change_default_edt_confirm_password)
        m_btnShowPwd = findViewById(R.id.m_change_default_btn_show_pwd)
        m_btnShowPwd.tag = false


        m_btnShowPwd.setOnClickListener {
            val bool = !(m_btnShowPwd.tag as Boolean)
            m_btnShowPwd.tag = bool
            if (m_btnShowPwd.tag as Boolean){
                m_btnShowPwd.setImageResource(R.drawable.btn_eye)
                m_edtPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
                m_edtConfirmPwd.transformationMethod = HideReturnsTransformationMethod.getInstance()
            }else{
                m_btnShowPwd.setImageResource(R.drawable.btn_eye_close)
                m_edtPassword.transformationMethod = PasswordTransformationMethod.getInstance()
                m_edtConfirmPwd.transformationMethod = PasswordTransformationMethod.getInstance()
            }
        }

        // Assigning filters replaces any filters set in the layout. With nNameMaxLen of 120 the
        // name is capped at 29 characters and the listed path-style characters are filtered out.
        // With, for example, 64 the name is capped at 15 characters, using an alphanumeric
        // acceptor with special characters filtered.
        if(nameMaxLength>=120){
            val builder = EasyInputFilter.Builder()
            builder.setMaxLength(29)
            builder.setFilterType(CharacterType.CUSTOM)
            builder.setCustomFilteredCharacters("\\/:*?\"<>|")
            val filter = builder.build()
            m_edtDevName.filters = arrayOf(filter)
        }else{
            val builder = EasyInputFilter.Builder()
            builder.setMaxLength(15)
            builder.setAcceptorType(CharacterType.ALPHANUMERIC)
            builder.setFilterType(CharacterType.SPECIAL_CHARACTER)
            val filter = builder.build()
            m_edtDevName.filters = arrayOf(filter)
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // isShown also requires every ancestor to be visible, so the keyboard opens on the name
        // field only when the page is actually on screen; any other change hides it.
        if(visibility == VISIBLE && isShown)
            showKeyboard(m_edtDevName)
        else
            hideKeyboard()
    }
    /**
     * Checks run in a fixed order and stop at the first failure, which shows a toast and focuses
     * the field at fault: empty name, empty password, empty confirmation, then mismatch.
     */
    fun confirmData():Boolean{
        if(m_edtDevName.text.toString().isEmpty()){
            showMessage(resources.getString(R.string.m_device_name_empty))
            showKeyboard(m_edtDevName)
            return false
        }

        if(m_edtPassword.text.toString().isEmpty()){
            showMessage(resources.getString(R.string.m_input_password))
            showKeyboard(m_edtPassword)
            return false
        }

        if(m_edtConfirmPwd.text.toString().isEmpty()){
            showMessage(resources.getString(R.string.m_input_password))
            showKeyboard(m_edtConfirmPwd)
            return false
        }

        // On a mismatch both fields are cleared, so a user who typed "abc" and "abd" must re-enter
        // both, starting at the first password field.
        if(m_edtPassword.text.toString() != m_edtConfirmPwd.text.toString()){
            showMessage(resources.getString(R.string.m_incorrect_password))
            m_edtPassword.setText("")
            m_edtConfirmPwd.setText("")
            showKeyboard(m_edtPassword)
            return false
        }
        hideKeyboard()
        return true
    }
    fun getDeviceName():String?{
        return m_edtDevName.text.toString()
    }
    fun setDeviceName(strName:String?){
        m_edtDevName.setText(strName)
    }
    fun getPassword():String{
        return m_edtPassword.text.toString()
    }
    /**
     * Reports a failed connection and puts focus back on the name field.
     */
    fun errConnect() {
        showMessage(resources.getString(R.string.m_unable_connect));
        showKeyboard(m_edtDevName);
    }
    fun showMessage(str: String?) {
        post {
            val toast1 = Toast.makeText(context, str,Toast.LENGTH_SHORT)
            toast1.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL, 0, 0)
            toast1.show()
        }
    }
    private fun showKeyboard(edt:EditText){
        post {
            edt.requestFocus()
            // Selecting all the text lets the user overwrite the rejected value by typing.
            edt.selectAll()
            (edt.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(edt, 0)
        }
    }
    private fun hideKeyboard(){
        post {
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken,0)
        }
    }
    /**
     * Wraps the name and password in ChangeDefaultData, builds the request with DataMaker.create
     * using the "set" action, and hands it to doCustomJob keyed by the device id and
     * AddFragment.CUSTOM_CHANGE_DEFAULT. Nothing here checks the values, so confirmData has to
     * pass before this is called.
     */
    fun setup(srvAPI: LifeService, strVendor:String?, strDUID:String?,strMacAddr:String?,
              strDevName:String?, strPassword:String?, strCGI:String?) {
        val c = ChangeDefaultData()
        c.setDevName(strDevName)
        c.setPassword(strPassword)
        srvAPI.doCustomJob(strDUID,AddFragment.CUSTOM_CHANGE_DEFAULT,
            DataMaker.create(strVendor,strMacAddr,"set", c)
        )
    }
}
