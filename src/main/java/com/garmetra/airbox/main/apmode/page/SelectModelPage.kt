/*
 * Shows a set of device model choices and reports the one the user picks to the shared
 * MainViewModel. Which rows appear depends on the build flavor: "civiliot" shows only V4,
 * "edigreenq" shows V4 and V6, and any other flavor shows all four rows. A tap arrives through
 * onClick, or through onSpecificViewClick from a list-item callback, and both end in
 * onModelItemClicked. That method first switches the add flow to NB-IoT connect mode for V4 and V6
 * and then stores the chosen model name. strModelList mirrors the visible rows, so a position can
 * be mapped back to a name.
 */
package com.garmetra.airbox.main.apmode.page

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garmetra.airbox.BuildConfig
import com.garmetra.airbox.R
import com.garmetra.airbox.livedata.MainViewModel
import com.garmetra.airbox.main.apmode.adapter.SelectModelAdapter
import com.garmetra.airbox.tools.MyLog
import com.garmetra.airbox.tools.recyclerview.BaseRecyclerViewHolder
import java.util.ArrayList
import java.util.Arrays

/**
 * Implements both the row click listener and the recycler item-click callback, so a selection can
 * arrive by either route.
 */
class SelectModelPage(context: Context, private val mainViewModel: MainViewModel): FrameLayout(context),
    BaseRecyclerViewHolder.OnItemClickListener, View.OnClickListener{

    private var modelList : RecyclerView? = null
    private var strModelList : List<String>? = null
    private var selectModel:String? = null
    private val TAG = "APModeSelectModelPage"

    init {
        findView(context)
    }

    private fun findView(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.m_ap_mode_select_model_page, this, true)

        SelectModelAdapter(this, context, ArrayList())

        val tvModel3: TextView = findViewById(R.id.item_model1001v3_txt)
        val tvModel4: TextView = findViewById(R.id.item_model1001v4_txt)
        val tvModel5: TextView = findViewById(R.id.item_model1001v5_txt)
        val tvModel6: TextView = findViewById(R.id.item_model1001v6_txt)
        val viewModel3: View = findViewById(R.id.item_model1001v3_lay)
        val viewModel4: View = findViewById(R.id.item_model1001v4_lay)
        val viewModel5: View = findViewById(R.id.item_model1001v5_lay)
        val viewModel6: View = findViewById(R.id.item_model1001v6_lay)

        // The first flavor test ignores case but the second compares exactly, so a flavor spelled
        // "EdiGreenQ" falls through to the default branch and shows all four models.
        if (BuildConfig.FLAVOR.equals("civiliot", true)){
            strModelList = Arrays.asList("AI-1001W_V4")
            tvModel4.text = "AI-1001W_V4"
            viewModel3.visibility = View.GONE
            viewModel4.visibility = View.VISIBLE
            viewModel5.visibility = View.GONE
            viewModel6.visibility = View.GONE
            // Only rows made visible get a click listener, so hidden rows can never report a
            // selection.
            viewModel4.setOnClickListener(this)

        }else if (BuildConfig.FLAVOR == "edigreenq"){
            strModelList = Arrays.asList("AI-1001W_V4", "AI-1001W_V6")
            tvModel4.text = "AI-1001W_V4"
            tvModel6.text = "AI-1001W_V6"
            viewModel3.visibility = View.GONE
            viewModel4.visibility = View.VISIBLE
            viewModel5.visibility = View.GONE
            viewModel6.visibility = View.VISIBLE
            viewModel4.setOnClickListener(this)
            viewModel6.setOnClickListener(this)
        }else{
            strModelList = Arrays.asList("AI-1001W_V3", "AI-1001W_V4", "AI-1001W_V5", "AI-1001W_V6")
            // The V3 row is labelled V2/V3 but reports the model name AI-1001W_V3 when tapped.
            tvModel3.text = "AI-1001W_V2/V3"
            tvModel4.text = "AI-1001W_V4"
            tvModel5.text = "AI-1001W_V5"
            tvModel6.text = "AI-1001W_V6"
            viewModel3.visibility = View.VISIBLE
            viewModel4.visibility = View.VISIBLE
            viewModel5.visibility = View.VISIBLE
            viewModel6.visibility = View.VISIBLE
            viewModel3.setOnClickListener(this)
            viewModel4.setOnClickListener(this)
            viewModel5.setOnClickListener(this)
            viewModel6.setOnClickListener(this)
        }
    }

    override fun onRootViewClick(position: Int) {
    }

    /**
     * Only clicks on the view with id model_cl are handled. A position of -1 or lower is ignored,
     * and any exception from the lookup, such as an index beyond strModelList, is printed and
     * swallowed.
     */
    override fun onSpecificViewClick(id: Int, position: Int) {
        MyLog.e("yoyo","onSpecificViewClick, onClick, getID = " + id)
        when(id){
            (R.id.model_cl)->{
                if (position > -1){
                    try {
                        onModelItemClicked(position)
                    }catch (e:Exception){
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    override fun onClick(view: View) {
        when(view.id){
            R.id.item_model1001v3_lay->{
                onModelItemClicked("AI-1001W_V3")
            }

            R.id.item_model1001v4_lay->{
                onModelItemClicked("AI-1001W_V4")
            }
            R.id.item_model1001v5_lay->{
                onModelItemClicked("AI-1001W_V5")
            }

            R.id.item_model1001v6_lay->{
                onModelItemClicked("AI-1001W_V6")
            }
        }
    }

    /**
     * Maps the position through strModelList, so in the default flavor position 2 gives
     * AI-1001W_V5, which is forwarded without changing the connect mode.
     */
    private fun onModelItemClicked(position: Int) {
        selectModel = strModelList!![position]
        // V4 and V6 switch to NB-IoT connect mode first; every model is then forwarded as chosen.
        if (selectModel == "AI-1001W_V4" || selectModel == "AI-1001W_V6"){
            mainViewModel.addLiveData.setNBiotConnectMode()
        }
        showNextPage()
    }

    /**
     * Takes the model name straight from the tapped row instead of looking it up by position; the
     * mode switch and forwarding are the same.
     */
    private fun onModelItemClicked(model: String) {
        selectModel = model
        if (selectModel == "AI-1001W_V4" || selectModel == "AI-1001W_V6"){
            mainViewModel.addLiveData.setNBiotConnectMode()
        }
        showNextPage()
    }

    /**
     * selectModel must be set before this is called; a call while it is still null throws from the
     * !!.
     */
    fun showNextPage() {
        mainViewModel.addLiveData.setSelectModel(selectModel!!)
    }

    /**
     * Throws rather than returning null when there is no RecyclerView or it has no adapter
     * attached.
     */
    private fun getAdapter(): SelectModelAdapter {
        return if (modelList == null || modelList!!.adapter == null) {
            throw Exception(TAG + " adapter is null")
        } else modelList!!.adapter as SelectModelAdapter
    }

}
