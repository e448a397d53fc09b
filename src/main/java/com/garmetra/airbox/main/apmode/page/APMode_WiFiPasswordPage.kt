/*
 * Asks for the password of a Wi-Fi network picked from a site survey, showing its SSID and, for
 * WEP networks, a choice of key index. The constructor fills in the texts, wires the show-password
 * button and shapes the input by the survey entry's encryption type. A caller checks the field
 * with confirmData, then reads getPassword and getGetWEPKeyIndex. Keyboard showing and hiding
 * follows visibility changes, and keyboard and toast work is posted to the view's queue.
 */
package com.garmetra.airbox.main.apmode.page

import android.content.Context
import android.text.InputFilter
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import com.garmetra.airbox.R
import com.garmetra.airbox.main.apmode.data.SiteSurveyData

/**
 * data is kept as a public property, and only its SSID and encryption fields are read on this
 * page.
 */
class APMode_WiFiPasswordPage (context: Context?, val data:SiteSurveyData.ClsSurveyData): FrameLayout(context!!) {

    private val m_txtSSID: TextView
    private val m_txtWEPKey: TextView
    private val m_rdgWEPIndex: RadioGroup
    private val m_edtPwd: EditText
    private val m_btnShowPwd: ImageButton

    init{
        LayoutInflater.from(context).inflate(R.layout.m_ap_mode_password_page,this,true)

        m_txtSSID = findViewById(R.id.m_ap_mode_password_txt_ssid)
        m_txtWEPKey = findViewById(R.id.m_ap_mode_password_txt_wep_key)
        m_rdgWEPIndex = findViewById(R.id.m_ap_mode_password_grp_wep_key)

        m_edtPwd = findViewById(R.id.m_ap_mode_password_edt_password)
        m_btnShowPwd = findViewById(R.id.m_ap_mode_password_btn_show_password)
        // The tag must start as false because the click handler casts it to Boolean; a null tag
        // would fail that cast.
        m_btnShowPwd.tag = false

        m_btnShowPwd.setOnClickListener {
            // The state is flipped before it is read, so true means the password is now shown as
            // plain text with the open-eye icon.
            m_btnShowPwd.tag = !(m_btnShowPwd.tag as Boolean)
            if(m_btnShowPwd.tag as Boolean){
                m_btnShowPwd.setImageResource(R.drawable.airbox_eye_on)
                m_edtPwd.transformationMethod = HideReturnsTransformationMethod.getInstance()
            }else{
                m_btnShowPwd.setImageResource(R.drawable.airbox_eye_off)
                m_edtPwd.transformationMethod = PasswordTransformationMethod.getInstance()
            }
        }

        // The SSID is appended to a localized prefix string.
        m_txtSSID.text = this.resources.getString(R.string.m_ssid_) + data.strSSID

        // The match is exact and case-sensitive, so only the string WEP shows the key-index group
        // and caps the password at 26 characters.
        if(data.strEncryption == "WEP"){
            m_txtWEPKey.visibility = View.VISIBLE
            m_rdgWEPIndex.visibility = View.VISIBLE
            val length = 26
            // Assigning this array replaces any filters set in the layout with this single length
            // filter.
            val filters = arrayOfNulls<InputFilter>(1)
            filters[0] = InputFilter.LengthFilter(length)
            m_edtPwd.filters = filters
        }
        else{
            // Clearing the selection makes getGetWEPKeyIndex return -1 for any network that is not
            // WEP.
            m_rdgWEPIndex.clearCheck()
            m_txtWEPKey.visibility = View.GONE
            m_rdgWEPIndex.visibility = View.GONE
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // isShown also checks every ancestor, so the keyboard opens only when the page is actually
        // on screen.
        if (visibility == View.VISIBLE && this.isShown)
            showKeyboard(m_edtPwd)
        else
            hideKeyboard()
    }

    fun confirmData():Boolean{
        // Only emptiness is checked here; the length of a WEP key is limited by the input filter,
        // not validated.
        if(m_edtPwd.text.toString().isEmpty()){
            showMessage(this.resources.getString(R.string.m_input_password))
            showKeyboard(m_edtPwd)
            return false
        }

        hideKeyboard()
        return true
    }

    fun getPassword():String{
        return m_edtPwd.text.toString()
    }

    fun getGetWEPKeyIndex(): Int {
        // Maps the checked radio button to key index 1 to 4; with no button checked, or any other
        // id, it falls through to -1.
        if (m_rdgWEPIndex.checkedRadioButtonId ==
            R.id.m_ap_mode_password_btn_wep_key_1) return 1

        if (m_rdgWEPIndex.checkedRadioButtonId ==
            R.id.m_ap_mode_password_btn_wep_key_2) return 2

        if (m_rdgWEPIndex.checkedRadioButtonId ==
            R.id.m_ap_mode_password_btn_wep_key_3) return 3

        if (m_rdgWEPIndex.checkedRadioButtonId ==
            R.id.m_ap_mode_password_btn_wep_key_4) return 4

        return -1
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
            // A null argument focuses the password field without clearing its text.
            if(edt == null){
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
