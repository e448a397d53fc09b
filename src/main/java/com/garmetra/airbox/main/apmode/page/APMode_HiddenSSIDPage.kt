/*
 * Collects the settings for joining a hidden Wi-Fi network: a typed SSID, a channel and a security
 * type picked from spinners, and a password field that appears for one security choice only. The
 * security spinner's listener stores its position in m_nSecurity. That value decides which layouts
 * are visible, whether confirmData demands a password, and what getAuth, getEncry and getSecurity
 * return. confirmData moves focus to the first missing field, while the getters just read the
 * current text. Keyboard and toast calls are posted to the view's queue, so they run after the
 * current UI callback finishes.
 */
package com.garmetra.airbox.main.apmode.page

import android.content.Context
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Toast

import com.garmetra.airbox.R

class APMode_HiddenSSIDPage : FrameLayout
{
    private val m_edtSSID : EditText
    private val m_spnChannel : Spinner
    private val m_spnSecurity : Spinner

    private var m_layWEP : LinearLayout? = null
    private val m_rdgWEPKeyIdx : RadioGroup

    private var m_layPwd : LinearLayout? = null
    private var m_edtPwd : EditText? = null
    private var m_btnShowPwd : ImageButton

    // Position of the selected security item. 0 needs no password and 1 shows the password field.
    // confirmData and the get* mappers read this value.
    private var m_nSecurity = 0

    // Channel number is the spinner position plus one, so the first entry gives channel 1. It
    // stays 0 until the channel listener first runs.
    var channel = 0

    constructor(context : Context?) : super(context!!)
    {
        LayoutInflater.from(context).inflate(R.layout.m_ap_mode_hidden_ssid_page, this, true)

        m_edtSSID   = findViewById(R.id.m_ap_mode_hidden_edt_ssid)

        m_spnChannel = findViewById(R.id.m_ap_mode_hidden_spn_channel)
        val aryChannel = ArrayAdapter.createFromResource(context!!, R.array.m_ary_wifi_channel_2g, R.layout.m_lay_spinner_item)
        aryChannel.setDropDownViewResource(R.layout.m_lay_spinner_item)
        m_spnChannel.adapter = aryChannel
        m_spnChannel.onItemSelectedListener = object : AdapterView.OnItemSelectedListener
        {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                channel = position + 1
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        m_spnChannel.setSelection(0)

        m_spnSecurity = findViewById(R.id.m_ap_mode_hidden_spn_security)
        val aryWifiSecurity = ArrayAdapter.createFromResource(context, R.array.m_ary_wifi_security, R.layout.m_lay_spinner_item)
        aryWifiSecurity.setDropDownViewResource(R.layout.m_lay_spinner_item)
        m_spnSecurity.adapter = aryWifiSecurity
        m_spnSecurity.onItemSelectedListener = object : AdapterView.OnItemSelectedListener
        {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long)
            {
                m_nSecurity = position

                // Only position 1 reveals the password field and focuses it. Every other position
                // hides both the password and WEP layouts, so this listener never shows the WEP
                // layout. The safe calls are needed because m_layWEP, m_layPwd and m_edtPwd are
                // assigned further down, after this listener is registered.
                if(m_nSecurity == 1)
                {
                    m_layWEP?.visibility = View.GONE
                    m_layPwd?.visibility = View.VISIBLE
                    showKeyboard(m_edtPwd)
                }
                else
                {
                    m_layWEP?.visibility = View.GONE
                    m_layPwd?.visibility = View.GONE
                    hideKeyboard()
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        m_spnSecurity.setSelection(0)

        m_layWEP = findViewById(R.id.m_ap_mode_hidden_lay_wep)
        m_rdgWEPKeyIdx = findViewById(R.id.m_ap_mode_hidden_grp_wep_key)

        m_layPwd = findViewById(R.id.m_ap_mode_hidden_lay_password)
        m_edtPwd = findViewById(R.id.m_ap_mode_hidden_edt_password)
        m_btnShowPwd  = findViewById(R.id.m_ap_mode_hidden_btn_show_password)
        // The tag holds the show-password state as a Boolean and must be set before the click
        // handler casts it. False means the password starts masked.
        m_btnShowPwd.tag = false
        m_btnShowPwd.setOnClickListener {

            m_btnShowPwd.tag = !(m_btnShowPwd.tag as Boolean)

            // True switches the field to plain text and swaps the button icon. False puts the
            // masking transformation back.
            if(m_btnShowPwd.tag as Boolean)
            {
                m_btnShowPwd.setImageResource(2131230904)
                m_edtPwd?.transformationMethod = HideReturnsTransformationMethod.getInstance()
            }
            else
            {
                m_btnShowPwd.setImageResource(2131230903)
                m_edtPwd?.transformationMethod = PasswordTransformationMethod.getInstance()
            }
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int)
    {
        super.onVisibilityChanged(changedView, visibility)

        // isShown also requires every ancestor to be visible, so the keyboard opens on the SSID
        // field only when the page is actually on screen. Any other change hides it.
        if(visibility == View.VISIBLE && isShown) showKeyboard(m_edtSSID)
        else hideKeyboard()
    }

    fun confirmData() : Boolean
    {
        if (m_edtSSID.text.toString().isEmpty())
        {
            showMessage(resources.getString(R.string.m_entry_ssid))
            showKeyboard(m_edtSSID)
            return false
        }
        else if(m_nSecurity != 0 && m_edtPwd?.text.toString().isEmpty())
        {
            showMessage(resources.getString(R.string.m_input_password))
            showKeyboard(m_edtPwd)
            return false
        }
        // On success the keyboard is dismissed. On failure a toast names the missing field and
        // focus moves to it.
        hideKeyboard()
        return true
    }

    val getSSID : String
        get() {
            return m_edtSSID.text.toString()
        }

    fun getPassword() : String
    {
        return m_edtPwd?.text.toString()
    }

    // getAuth, getEncry and getSecurity map the same security position. Position 1 gives WPAPSK,
    // TKIP and 5, and every other position gives OPEN, NONE and 0.
    fun getAuth() : String
    {
        if(m_nSecurity == 1) return "WPAPSK"
        return "OPEN"
    }

    fun getEncry() : String
    {
        if(m_nSecurity == 1) return "TKIP"
        return "NONE"
    }

    fun getSecurity() : Int
    {
        if(m_nSecurity == 1) return 5
        return 0
    }

    val getWEPKeyIndex : Int
        get() {
            // Maps the checked WEP key button to 1 through 4. If no button is checked, or the
            // checked id matches none of the four, the result is -1.
            if(m_rdgWEPKeyIdx.checkedRadioButtonId == R.id.m_ap_mode_hidden_btn_wep_key_1)
                return 1
            else if(m_rdgWEPKeyIdx.checkedRadioButtonId == R.id.m_ap_mode_hidden_btn_wep_key_2)
                return 2
            else if(m_rdgWEPKeyIdx.checkedRadioButtonId == R.id.m_ap_mode_hidden_btn_wep_key_3)
                return 3
            else if(m_rdgWEPKeyIdx.checkedRadioButtonId == R.id.m_ap_mode_hidden_btn_wep_key_4)
                return 4
            else
                return -1
        }

    fun showMessage(str : String?)
    {
        // Posting queues the toast on the view's UI thread, so callers inside spinner or click
        // callbacks are not interrupted.
        this.post {
            val toast = Toast.makeText(context, str, Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        }
    }

    fun showKeyboard(edt : EditText?)
    {
        this.post {
            // A null argument falls back to the SSID field.
            if(edt == null)
            {
                m_edtSSID.requestFocus()
                val imm : InputMethodManager = m_edtSSID.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(m_edtSSID, 0)
            }
            else
            {
                edt.requestFocus()
                val imm : InputMethodManager = edt.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(edt, 0)
            }
        }
    }

    fun hideKeyboard()
    {
        this.post {
            val imm : InputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Uses the page's window token, so the keyboard closes whichever field inside the page
            // has focus.
            imm.hideSoftInputFromWindow(this.windowToken, 0)
        }
    }
}
