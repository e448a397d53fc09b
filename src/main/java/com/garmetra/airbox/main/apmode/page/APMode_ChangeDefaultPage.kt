/*
 * Builds a setup page that inflates its own layout, shows a fixed picture on a SurfaceView and
 * collects a device name plus a password typed twice. The surface is painted white when created,
 * and showSmartPlug later draws the picture through a Matrix computed once from the view and
 * bitmap sizes. Callers read deviceName and password after confirmData returns true, and problems
 * are reported as centered toasts. The accepted device-name characters and length are chosen once,
 * at construction, from the login data's name.maxlen value.
 */
package com.garmetra.airbox.main.apmode.page

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.text.InputFilter
import android.text.InputType
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.Toast

import com.garmetra.airbox.R
import com.garmetra.airbox.main.apmode.data.APModeLoginData
import com.ns.greg.library.easy_input_filter.CharacterType
import com.ns.greg.library.easy_input_filter.EasyInputFilter

class APMode_ChangeDefaultPage @JvmOverloads constructor(context: Context?, data: APModeLoginData? = null
) : FrameLayout(context!!), SurfaceHolder.Callback {
    private val m_viewLive: SurfaceView
    private val m_edtDevName: EditText
    private val m_edtPassword: EditText
    private val m_edtConfirmPwd: EditText
    private val m_btnShowPwd: ImageButton
    /**
     * Stays null until the first showSmartPlug call and is then reused, so later size changes do
     * not rescale the picture.
     */
    private var m_matrix: Matrix? = null
    private var m_nViewW= 0
    private var m_nViewH = 0
    private var m_fScale = 1.0f
    private var m_nRetX = 0
    private var m_nRetY = 0

    private var nameMaxLength  = 0

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // isShown is true only when this view and all its ancestors are visible and it is
        // attached. In every other case the soft keyboard is hidden.
        if (visibility == VISIBLE && isShown) {
            showKeyboard(m_edtDevName)
        } else {
            hideKeyboard()
        }
    }

    // util
    fun showKeyboard(edt: EditText?) {}

    fun hideKeyboard() {
        // Posted so the keyboard is hidden, through the window token, on the UI thread after the
        // current event finishes.
        post {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(windowToken, 0)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Unregisters the callback added in init, so this page receives no surface events after
        // leaving the window.
        m_viewLive.holder.removeCallback(this)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    // camera view callback
    override fun surfaceCreated(holder: SurfaceHolder) {
        val canvas = holder.lockCanvas()
        canvas.drawColor(Color.WHITE)
        holder.unlockCanvasAndPost(canvas)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
    override fun surfaceDestroyed(holder: SurfaceHolder) {}

    // ui change
    fun stopLive(bStop: Boolean) {
        m_viewLive.destroyDrawingCache()
        m_viewLive.visibility = INVISIBLE
    }

    fun showSmartPlug() {
        val bmp = BitmapFactory.decodeResource(resources, R.drawable.m_ap_mode_camera_pic)

        // init size
        if (m_matrix == null) initImagePos(bmp!!)

        // draw to canvas
        val canvas = m_viewLive.holder.lockCanvas()
        // lockCanvas returns null when the surface does not exist yet, and in that case nothing is
        // drawn.
        if (canvas != null) {
            canvas.drawColor(Color.WHITE)
            canvas.drawBitmap(bmp, m_matrix!!, null)
            m_viewLive.holder.unlockCanvasAndPost(canvas)
        }
    }

    // live pic
    private fun initImagePos(bmp: Bitmap) {
        m_nViewW = m_viewLive.width
        m_nViewH = m_viewLive.height
        // The scale fits the height whenever the heights differ, and fits the width only when the
        // heights are equal. A 400-pixel-high bitmap in an 800-pixel-high view gets a scale of
        // 2.0, whatever the widths are.
        val imgH = bmp.height
        val imgW = bmp.width

        // calc scale
        if (imgH > m_nViewH || m_nViewH > imgH) m_fScale =
            (m_nViewH / (1.0 * imgH)).toFloat() else if (imgW > m_nViewW || m_nViewW > imgW) m_fScale =
            (m_nViewW / (1.0 * imgW)).toFloat()

        // center offset
        m_nRetX = ((m_nViewW - bmp.width * m_fScale).toInt()) / 2
        // The offsets center the scaled bitmap. A 300-wide image at scale 2.0 in a 1000-wide view
        // gives (1000 - 600) / 2 = 200, and an image larger than the view gives a negative offset.
        m_nRetY = ((m_nViewH - bmp.height * m_fScale).toInt()) / 2

        // transform
        m_matrix = Matrix()
        m_matrix!!.setScale(m_fScale, m_fScale)
        // postTranslate applies the offset after scaling, so the offset is in view pixels and is
        // not itself multiplied by the scale.
        m_matrix!!.postTranslate(m_nRetX.toFloat(), m_nRetY.toFloat())
    }

    // set / get
    fun confirmData():Boolean {
        // Checks run in this order: name, password, confirmation, then equality. The first failure
        // shows a toast, passes that field to showKeyboard and returns false, and a mismatch also
        // clears both password fields. Only an empty string fails, so input made of spaces passes.
        if (m_edtDevName.text.toString().length == 0) {
            showMessage(resources.getString(R.string.m_device_name_empty))
            showKeyboard(m_edtDevName)
            return false
        }
        if (m_edtPassword.text.toString().length == 0) {
            showMessage(resources.getString(R.string.m_input_password))
            showKeyboard(m_edtPassword)
            return false
        }else if (m_edtConfirmPwd.text.toString().length == 0) {
            showMessage(resources.getString(R.string.m_input_password))
            showKeyboard(m_edtConfirmPwd)
            return false
        } else if (m_edtPassword.text.toString() != m_edtConfirmPwd.text.toString()) {
            showMessage(resources.getString(R.string.m_incorrect_password))
            m_edtPassword.setText("")
            m_edtConfirmPwd.setText("")
            showKeyboard(m_edtPassword)
            return false
        }
        hideKeyboard()
        return true
    }

    val deviceName: String?
        get() = m_edtDevName.text.toString()

    fun setDeviceName(strName: String?) {
        m_edtDevName.setText(strName)
    }

    val password: String
        get() = m_edtPassword.text.toString()

    // ui change
    fun errLogin() {
        showMessage(resources.getString(R.string.m_incorrect_login))
        showKeyboard(m_edtPassword)
    }

    fun showMessage(str: String?) {
        // Posted so the toast is built and shown on the UI thread, even when showMessage is called
        // from another thread.
        post {
            val toast = Toast.makeText(context, str, Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        }
    }

    init {
        LayoutInflater.from(this.context).inflate(R.layout.m_ap_mode_change_default_page, this, true)
        m_viewLive = findViewById<View>(R.id.m_ap_mode_change_default_dev_view) as SurfaceView
        m_edtDevName = findViewById<View>(R.id.m_ap_mode_change_default_edt_name) as EditText
        m_edtDevName.setInputType(InputType.TYPE_CLASS_TEXT or 524288)
        m_edtPassword = findViewById<View>(R.id.m_ap_mode_change_default_edt_new_password) as EditText
        m_edtConfirmPwd = findViewById<View>(R.id.m_ap_mode_change_default_edt_confirm_password) as EditText
        m_btnShowPwd = findViewById<View>(R.id.m_ap_mode_change_default_btn_show_pwd) as ImageButton

        m_viewLive.holder.addCallback(this)
        // The tag holds the show-password state as a Boolean. It must be set before the first
        // click, because the listener casts it without a null check.
        m_btnShowPwd.setTag(false)
        m_btnShowPwd.setOnClickListener(OnClickListener {
            // Flips the state first, then applies it: the first click turns false into true, which
            // shows the eye-on icon and both passwords as plain text.
            m_btnShowPwd.setTag(!(m_btnShowPwd.getTag() as Boolean))
            if (m_btnShowPwd.getTag() as Boolean) {
                m_btnShowPwd.setImageResource(R.drawable.m_app_icon_password_eye_on)
                m_edtPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
                m_edtConfirmPwd.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                m_btnShowPwd.setImageResource(R.drawable.m_app_icon_password_eye_off)
                m_edtPassword.transformationMethod = PasswordTransformationMethod.getInstance()
                m_edtConfirmPwd.transformationMethod = PasswordTransformationMethod.getInstance()
            }
        })

        data?.let {
            nameMaxLength = data.objBasic.nNameMaxLen
            // A name.maxlen of 120 or more selects the custom filtered-character set with a
            // 29-character limit. Any lower value selects the alphanumeric acceptor with a
            // 15-character limit.
            if (nameMaxLength >= 120) {
                m_edtDevName.filters = arrayOf<InputFilter>(
                    EasyInputFilter.Builder()
                    .setFilterType(CharacterType.CUSTOM)
                    .setMaxLength(29)
                    .setCustomFilteredCharacters("\\/:*?\"<>|")
                    .build())
            }else{
                m_edtDevName.filters = arrayOf<InputFilter>(
                    EasyInputFilter.Builder()
                    .setAcceptorType(CharacterType.ALPHANUMERIC)
                    .setFilterType(CharacterType.SPECIAL_CHARACTER)
                    .setMaxLength(15)
                    .build())
            }

        }
    }
}
