/*
 * Collects a static IPv4 configuration (address, mask, gateway and DNS) in four text fields that
 * share one input filter. The filter checks each insertion against a partial dotted-quad pattern,
 * so typed text only stays if it is a well-formed prefix with every octet at most 255. confirmData
 * then only checks that each field is non-empty, stopping at the first empty one. The getters
 * return the raw text.
 */
package com.garmetra.airbox.main.apmode.page

import android.content.Context
import android.text.InputFilter
import android.text.Spanned
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast

import com.garmetra.airbox.R

class APMode_IPPage : FrameLayout
{
    private val m_edtIPAddr : EditText
    private val m_edtMask : EditText
    private val m_edtGateway : EditText
    private val m_edtDNS : EditText

    constructor(context : Context?) : super(context!!)
    {
        LayoutInflater.from(context).inflate(R.layout.m_ap_mode_ip_page, this, true)

        m_edtIPAddr     = findViewById(R.id.m_ap_mode_ip_edt_ipaddr)
        m_edtMask       = findViewById(R.id.m_ap_mode_ip_edt_mask)
        m_edtGateway    = findViewById(R.id.m_ap_mode_ip_edt_gateway)
        m_edtDNS        = findViewById(R.id.m_ap_mode_ip_edt_dns)

        // Rejects any edit that would not leave a (partial) dotted IPv4 address with octets up to 255
        val ary = arrayOf(InputFilter { source: CharSequence, start, end, dest: Spanned, dstart, dend ->

            if(end > start)
            {
                // Only insertions and replacements are checked. A pure deletion (end equals start)
                // goes straight to the null return and is always accepted.
                val destTxt = dest.toString()
                // Builds the text the field would hold after the edit by splicing the new
                // characters into dest between dstart and dend. For example, dest "192.168.1" with
                // "." typed at the end gives "192.168.1.".
                val resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend)

                // The whole text must be one to four dot-separated groups of one to three digits,
                // and the last group may be empty. So "1.2.3.4.5" and "1..2" fail. Returning ""
                // discards the typed characters.
                if (!resultingTxt.matches(Regex("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")))
                    return@InputFilter ""
                else
                {
                    // Each group is checked as a number, skipping the empty group left by a
                    // trailing dot. Typing "256" in any position is rejected while "255" is kept;
                    // groups hold at most three digits, so toInt cannot overflow.
                    val splitArray = resultingTxt.split(Regex("\\."))

                    for (i in splitArray.indices) {
                        if (splitArray[i].isNotEmpty() && splitArray[i].toInt() > 255) {
                            return@InputFilter ""
                        }
                    }
                }
            }

            // Null tells the framework to accept the edit unchanged.
            return@InputFilter null
        })

        // The same filter array is shared by all four fields. The lambda keeps no state between
        // calls.
        m_edtIPAddr.filters     = ary
        m_edtMask.filters       = ary
        m_edtGateway.filters    = ary
        m_edtDNS.filters        = ary
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int)
    {
        super.onVisibilityChanged(changedView, visibility)

        // Opens the keyboard on the address field only when the page and all its ancestors are
        // visible. Any other change hides it.
        if(visibility == View.VISIBLE && isShown) showKeyboard(m_edtIPAddr)
        else hideKeyboard()
    }

    fun confirmData() : Boolean
    {
        // Fields are checked in screen order, and the first empty one gets a toast and the focus.
        // Only emptiness is checked, so a partial entry such as "192.168." passes.
        if(m_edtIPAddr.text.toString().isEmpty()) {
            showMessage(resources.getString(R.string.m_input_ipaddr))
            showKeyboard(m_edtIPAddr)
            return false
        }
        else if(m_edtMask.text.toString().isEmpty()) {
            showMessage(resources.getString(R.string.m_input_mask))
            showKeyboard(m_edtMask)
            return false
        }
        else if(m_edtGateway.text.toString().isEmpty()) {
            showMessage(resources.getString(R.string.m_input_gateway))
            showKeyboard(m_edtGateway)
            return false
        }
        else if(m_edtDNS.text.toString().isEmpty()) {
            showMessage(resources.getString(R.string.m_input_dns))
            showKeyboard(m_edtDNS)
            return false
        }
        hideKeyboard()
        return true
    }

    val getIPAddr : String
        get() {
            return m_edtIPAddr.text.toString()
        }

    fun getMask() : String
    {
        return m_edtMask.text.toString()
    }

    fun getGateway() : String
    {
        return m_edtGateway.text.toString()
    }

    val getDNS : String
        get() {
            return m_edtDNS.text.toString()
        }

    private fun showMessage(str : String)
    {
        this.post {
            val toast = Toast.makeText(context, str, Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        }
    }

    fun showKeyboard(edt : EditText?)
    {
        this.post {
            if(edt == null)
            {
                m_edtIPAddr.requestFocus()
                val imm : InputMethodManager = m_edtIPAddr.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(m_edtIPAddr, 0)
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
        // Uses the page's window token, so the keyboard closes regardless of which of the four
        // fields has focus.
        this.post {
            val imm : InputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(this.windowToken, 0)
        }
    }
}
