/*
 * Shows the outcome of a device setup as a title, a message and a set of images, all chosen from a
 * numeric result code. The layout is inflated first, then each image and text view is looked up
 * once into a field. setResult picks the device picture by type. For each known code group it then
 * sets the texts and decides which images are visible: a single large device picture on success,
 * or a photo row with link markers on failure.
 */
package com.garmetra.airbox.main.apmode.page

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.garmetra.airbox.R

class APMode_ResultPage(context: Context?) : FrameLayout(context!!){

    /**
     * This init block must stay above the property initializers, because Kotlin runs them in
     * declaration order; if the layout were not inflated first, the findViewById lookups below
     * would find nothing.
     */
    init{
        LayoutInflater.from(context).inflate(R.layout.m_ap_mode_result_page, this, true)
    }

    private val m_imgBigDevice:ImageView = findViewById(R.id.m_ap_mode_result_img_dev_big)
    private val m_layPhoto:LinearLayout = findViewById(R.id.m_ap_mode_result_lay_photo)
    private val m_imgDevice:ImageView = findViewById(R.id.m_ap_mode_result_img_dev)
    private val m_imglinkRouter:ImageView = findViewById(R.id.m_ap_mode_result_img_link_router)
    private val m_imglinkInternet:ImageView = findViewById(R.id.m_ap_mode_result_img_link_internet)
    private val m_txtResult:TextView = findViewById(R.id.m_ap_mode_result_txt_Result)
    private val m_txtMsg:TextView = findViewById(R.id.m_ap_mode_result_txt_message)

    fun setResult(nDevType: Int, nResult:Int){
        // Only type 2 swaps both device images; any other type keeps whatever images the layout
        // already holds.
        if(nDevType == 2){
            m_imgBigDevice.setImageResource(R.drawable.airbox_result_garmetra_pro)
            m_imgDevice.setImageResource(R.drawable.airbox_result_garmetra_pro)
        }
        // Codes outside the listed groups match no branch, so the views keep their previous texts
        // and visibility.
        when (nResult) {
            // Success
            0 -> {
                m_txtResult.text = context.getString(R.string.m_setup_success)
                m_txtMsg.text = context.getString(R.string.m_ap_mode_success)
                m_imgBigDevice.visibility = View.VISIBLE
                m_layPhoto.visibility = View.INVISIBLE
            }
            // No internet connection
            2 -> {
                m_txtResult.text = context.getString(R.string.m_setup_failed)
                m_txtMsg.text = context.getString(R.string.m_ap_mode_no_internet)
                m_imgBigDevice.visibility = View.INVISIBLE
                m_layPhoto.visibility = View.VISIBLE
                // The router link marker is hidden while the internet marker stays shown, the same
                // pair that the 13, 14, 16 and 17 group sets.
                m_imglinkRouter.visibility = View.INVISIBLE
                m_imglinkInternet.visibility = View.VISIBLE
            }
            // Failures between the device and the router
            4, 6, 11, 12, 18, 1001, 1002 -> {
                m_txtResult.text = context.getString(R.string.m_setup_failed)
                if (nResult == 4 || nResult == 11) {
                    m_txtMsg.text = context.getString(R.string.m_ap_mode_password_error)
                } else if (nResult == 6) {
                    m_txtMsg.text = context.getString(R.string.m_ap_mode_router_fail)
                } else if (nResult == 12) {
                    m_txtMsg.text = context.getString(R.string.m_ap_mode_static_ip)
                } else if (nResult == 18) {
                    m_txtMsg.text = context.getString(R.string.prov_fail_msg3)
                } else if (nResult == 1001) {
                    m_txtMsg.text = context.getString(R.string.m_model_not_support)
                }
                else if (nResult == 1002) {
                    m_txtMsg.text = context.getString(R.string.prov_fail_msg4)
                }
                m_imgBigDevice.visibility = View.INVISIBLE
                m_layPhoto.visibility = View.VISIBLE
                m_imglinkRouter.visibility = View.VISIBLE
                m_imglinkInternet.visibility = View.VISIBLE
            }
            // Failures between the router and the internet
            13, 14, 17, 16 -> {
                // In this group, 13 and 14 reuse the same no-internet message as code 2, while 16
                // and 17 each get their own text.
                m_txtResult.text = context.getString(R.string.m_setup_failed)
                if (nResult == 13 || nResult == 14) {
                    m_txtMsg.text = context.getString(R.string.m_ap_mode_no_internet)
                } else if (nResult == 17) {
                    m_txtMsg.text = context.getString(R.string.prov_fail_msg1)
                } else if (nResult == 16) {
                    m_txtMsg.text = context.getString(R.string.prov_fail_msg2)
                }
                m_imgBigDevice.visibility = View.INVISIBLE
                m_layPhoto.visibility = View.VISIBLE
                m_imglinkRouter.visibility = View.INVISIBLE
                m_imglinkInternet.visibility = View.VISIBLE
            }
            18 -> m_txtMsg.text = context.getString(R.string.prov_fail_msg3)
            1001 -> m_txtMsg.text = context.getString(R.string.m_model_not_support)
            1001 -> m_txtMsg.text = context.getString(R.string.m_model_not_support)
        }
    }



}
