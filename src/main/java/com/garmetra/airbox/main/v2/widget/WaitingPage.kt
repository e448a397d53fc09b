/*
 * Full-screen waiting overlay with a spinner, a message line and an optional percentage that
 * climbs with elapsed time. showMsg, autoPercentage and hide post their view changes to the UI
 * thread, so they can be called from any thread. autoPercentage also starts a worker thread that
 * recomputes the percentage every 300 ms and keeps going while the page is VISIBLE, which makes
 * hide() the call that stops it.
 */
package com.garmetra.airbox.main.v2.widget

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.garmetra.airbox.R
import com.garmetra.airbox.tools.MyLog

class WaitingPage(context: Context?) : FrameLayout(context!!) {

    private val TAG = "WaitingPage"

    //Views
    private val m_progressBar: ProgressBar
    private val m_txtPercentage: TextView
    private val m_txtMsg: TextView

    //Anim
    private var mAnimIn: AlphaAnimation? = null
    private var mAnimOut: AlphaAnimation? = null

    //Auto Progress
    private var m_nBeginTime: Long = 0
    var waitTime = 0
    /**
     * Shared between the worker thread in autoPercentage, which writes it, and the UI runnables it
     * posts, which clamp and display it.
     */
    private var m_nPercentage = 0


    init {
        LayoutInflater.from(getContext()).inflate(R.layout.pm_waiting_page, this, true)
        // A null listener still makes the view clickable, so taps land on the overlay instead of
        // the views beneath it.
        setOnClickListener(null)

        m_progressBar = findViewById<ProgressBar>(R.id.m_progress)
        m_txtPercentage = findViewById<TextView>(R.id.m_progress_txt_percentage)
        m_txtMsg = findViewById<TextView>(R.id.m_progress_txt_msg)
        m_progressBar.setIndeterminateDrawable(createCustomProgressAnimation())
    }

    /**
     * Create custom drawable animation where you can specify a list if Drawables and their
     * display Duration
     */
    private fun createCustomProgressAnimation(): AnimationDrawable { // Get the individual frames
        val animation = AnimationDrawable()
        animation.isOneShot = false
        animation.addFrame(resources.getDrawable(R.drawable.img_progress_1), 200)
        animation.addFrame(resources.getDrawable(R.drawable.img_progress_2), 200)
        animation.addFrame(resources.getDrawable(R.drawable.img_progress_3), 200)
        animation.addFrame(resources.getDrawable(R.drawable.img_progress_4), 200)
        animation.addFrame(resources.getDrawable(R.drawable.img_progress_5), 200)
        return animation // Return the created Drawable
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (changedView != this) {
            return
        }
        // The first change only builds both fades and attaches them with setAnimation without
        // starting them, the second call replacing the first; later changes fade in over 150 ms
        // for VISIBLE and out over 100 ms otherwise.
        if (mAnimIn != null && mAnimOut != null) {
            if (visibility == VISIBLE) {
                startAnimation(mAnimIn)
            } else {
                startAnimation(mAnimOut)
            }
            return
        }
        mAnimIn = AlphaAnimation(0.1f, 1.0f)
        mAnimIn!!.duration = 150
        setAnimation(mAnimIn)

        mAnimOut = AlphaAnimation(1.0f, 0f)
        mAnimOut!!.duration = 100
        setAnimation(mAnimOut)
    }


    fun showMsg(strMsg: String?) {
        MyLog.e(TAG, "showMsg, strMsg = $strMsg")
        post {
            m_txtPercentage.visibility = GONE
            // Null or empty text falls back to the R.string.m_waitting resource; the percentage
            // line is hidden for a plain message.
            if (strMsg == null || strMsg.isEmpty()) {
                m_txtMsg.text = getResources().getText(R.string.m_waitting)
                m_txtMsg.visibility = VISIBLE
            } else {
                m_txtMsg.text = strMsg
                m_txtMsg.visibility = VISIBLE
            }
            visibility = VISIBLE
        }
    }

    fun autoPercentage(nWaitTimems: Int, strMsg: String?) {
        MyLog.e(TAG, "autoPercentage, nWaitTimems = $nWaitTimems, strMsg = $strMsg")

        m_nBeginTime = System.currentTimeMillis()
        waitTime = nWaitTimems
        m_nPercentage = 0
        // Each call starts another thread; its body runs once before the VISIBLE check, and
        // earlier threads keep polling the same fields until the page leaves VISIBLE.
        Thread {
            do {
                // Elapsed share of waitTime as a whole percent, e.g. 2500 ms into a 10000 ms wait
                // gives 25.
                m_nPercentage = ((((System.currentTimeMillis() - m_nBeginTime).toFloat() / waitTime.toFloat())) * 100).toInt()
                post {
                    // Clamped on the UI thread, so 12000 ms into a 10000 ms wait shows 100%, not
                    // 120%.
                    if (m_nPercentage > 100) m_nPercentage = 100
                    m_txtPercentage.text = "$m_nPercentage%"
                    m_txtPercentage.visibility = VISIBLE
                }
                try {
                    Thread.sleep(300)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                } // Pause and go back
            } while (visibility == VISIBLE)
        }.start()

        post { //Show page
            if (strMsg == null || strMsg.isEmpty()) {
                m_txtMsg.text = getResources().getText(R.string.m_waitting)
            } else {
                m_txtMsg.text = strMsg
            }
            m_txtMsg.visibility = VISIBLE

            visibility = VISIBLE
        }
    }

    fun hide() {
        MyLog.e(TAG, "hide")

        // GONE also ends any autoPercentage loop at its next check.
        post { visibility = GONE }
    }


}
