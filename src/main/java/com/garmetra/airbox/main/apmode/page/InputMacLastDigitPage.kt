/*
 * Shows a page where the user types the last two characters of a device MAC address while a
 * looping two-frame picture shows the device indicator. The frame set is chosen by comparing
 * provModel with three fixed model strings. The confirm button only tells the shared MainViewModel
 * to move to the next step; the entered value is read separately through onConfirmLast2Digit.
 */
package com.garmetra.airbox.main.apmode.page

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.garmetra.airbox.R
import com.garmetra.airbox.livedata.MainViewModel
import com.garmetra.airbox.tools.MyLog
import com.google.android.material.textfield.TextInputEditText
import java.util.Locale

@SuppressLint("ResourceType")
class InputMacLastDigitPage: FrameLayout, View.OnClickListener {

    private  var device_mac_digit:TextInputEditText
    private var deivice_indictor_img:ImageView
    val mode: Int
    val provModel:String
    private var mainViewModel: MainViewModel
    constructor(context: Context, mode: Int, provModel:String, mainViewModel: MainViewModel):super(context){
        this.mode = mode
        this.provModel=provModel
        this.mainViewModel = mainViewModel
        LayoutInflater.from(context).inflate(R.layout.m_add_input_last_mac_digit_page,this,true)
        device_mac_digit = findViewById(R.id.device_mac_digit)
        deivice_indictor_img = findViewById(R.id.deivice_indictor_img)
        // Both branches build the same animation from different images. Each frame lasts 500 ms
        // and AnimationDrawable repeats by default, so the indicator switches images every half
        // second.
        if(provModel=="AI-1001W_V4" || provModel=="AI-1001W_V5" || provModel=="AI-1001W_V6"){
            val ad = AnimationDrawable()
            ad.addFrame( ContextCompat.getDrawable(context, R.drawable.edigreen_tourtualv4v5_0)!!, 500)
            ad.addFrame(ContextCompat.getDrawable(context, R.drawable.edigreen_tourtualv4v5_1)!!, 500)
            deivice_indictor_img.setImageDrawable(ad)
            ad.start()

        }else {
            // add two pics to drawable
            val ad = AnimationDrawable()
            ad.addFrame( ContextCompat.getDrawable(context, R.drawable.edigreen_tourtual0)!!, 500)
            ad.addFrame(ContextCompat.getDrawable(context, R.drawable.edigreen_tourtual1)!!, 500)
            deivice_indictor_img.setImageDrawable( ad)
            ad.start()
        }
        findViewById<View>(R.id.confirm_mac_txt).setOnClickListener(this)
    }

    /**
     * Returns the text upper-cased with Locale.ROOT only when it is exactly two characters long,
     * so "a3" gives "A3". Any other length, including empty or null text, is logged and yields
     * null.
     */
    fun onConfirmLast2Digit():String?{
        val big = device_mac_digit.text?.toString()
        var m_last_mac_digit:String? = null
        if(big?.length==2){
            m_last_mac_digit = big.uppercase(Locale.ROOT)

        }else{
            MyLog.e("onConfirmLast2Digit","onConfirmLast2Digit ="+big)
        }
        return m_last_mac_digit
    }
    override fun onClick(view: View) {
        when(view.id){
            R.id.confirm_mac_txt->{
                mainViewModel.addLiveData.setAddNext()

            }
        }
    }

}
