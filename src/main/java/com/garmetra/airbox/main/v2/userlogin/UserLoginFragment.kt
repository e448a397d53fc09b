/*
 * Runs the account screens (login, forgotten password, sign-up, change password) as pages in one
 * ViewFlipper, with the top bar's buttons and title following the current page. Other code drives
 * it through local broadcasts, which are received only between onResume and onPause and are
 * ignored until the top bar and login page exist. show_next pushes a page and show_previous steps
 * back. When a page's out-animation ends, the top bar is restored, and after a back step every
 * page past the current one is removed. A six-field PIN dialog for sign-up and password reset is
 * built in onDialogShow and torn down by releaseVerifyDialog, and its result goes to the presenter
 * created in newInstance.
 */
package com.garmetra.airbox.main.v2.userlogin

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.Animation.AnimationListener
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garmetra.airbox.MainActivity
import com.garmetra.airbox.R
import com.garmetra.airbox.livedata.EdiViewModelProviders
import com.garmetra.airbox.livedata.MainViewModel
import com.garmetra.airbox.main.v2.bottombar.BottomBarFragment
import com.garmetra.airbox.main.v2.topbar.TopBarFragment
import com.garmetra.airbox.main.v2.userlogin.page.IUserContract
import com.garmetra.airbox.main.v2.userlogin.page.UserChangePasswordPage
import com.garmetra.airbox.main.v2.userlogin.page.UserForgetPassPage
import com.garmetra.airbox.main.v2.userlogin.page.UserLoginPage
import com.garmetra.airbox.main.v2.userlogin.page.UserSignUpPage
import com.garmetra.airbox.main.v2.utils.ChangePageHelper
import com.garmetra.airbox.main.v2.widget.WaitingPage
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.tools.DialogCreator
import com.garmetra.airbox.tools.MyLog
import com.garmetra.airbox.tools.dialogfragment.CustomDialogFragment
import com.garmetra.airbox.tools.handler.BaseHandler
import com.garmetra.airbox.tools.keystore.cipher.KeyStoreUtils
import java.util.ArrayList

/**
 * Acts as the callback target for the top bar, the bottom bar and custom dialogs, so those
 * components call back into this fragment instead of holding page logic themselves.
 */
class UserLoginFragment : Fragment(), TopBarFragment.ITopBarInterface.OnClickListener
    , TopBarFragment.ITopBarInterface.UIChanger
    , BottomBarFragment.IBottomBarInterface.UIChanger
    , CustomDialogFragment.CustomDialogInterface.onClickListener
    , CustomDialogFragment.CustomDialogInterface.onShowListener
    , CustomDialogFragment.CustomDialogInterface.onDismissListener {
    // Assigned in onTopBarUISetting; show_LoginPage reads it, so reading it before the top bar has
    // called back throws.
    private lateinit var m_SrvAPI: LifeService

    var mainViewModel: MainViewModel? = null
        private set
    var presenter: IUserContract.IUserLoginFragmentPresenter? = null
    private var m_btnLeft: ImageButton? = null
    private var m_btnRight: ImageButton? = null
    private var m_txtTitle: TextView? = null
    private var pageUserLogin: UserLoginPage? = null
    var flipper: ViewFlipper? = null
    private var m_animSlideNextIn: Animation? = null
    private var m_animSlideNextOut: Animation? = null
    private var m_animSlideBackIn: Animation? = null
    private var m_animSlideBackOut: Animation? = null
    private var m_pageWaiting: WaitingPage? = null
    private var isPause = false
    // Set only by newInstance and handed to each new UserLoginPage.
    private var nFromPage = 0
    private var customViewPager: CustomViewPager? = null
    // Non-null from onDialogShow until releaseVerifyDialog while the forgot-password PIN dialog is
    // open; it also keeps a second dialog from being created.
    private var ForgetPassVerifyDialog: Dialog? = null
    // Same role as ForgetPassVerifyDialog, for the sign-up PIN dialog; CustomOnClickListener uses
    // which one is set to pick the presenter callback.
    private var SignUpVerifyDialog: Dialog? = null
    private var changePassDialog: Dialog? = null

    fun getnFromPage(): Int {
        return nFromPage
    }

    public override fun onResume() {
        super.onResume()
        activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        val intentFilter = IntentFilter()
        intentFilter.addAction(UserLoginFragment.Companion.ACTION_MAIN_NEXT)
        intentFilter.addAction(UserLoginFragment.Companion.ACTION_MAIN_BACK)
        intentFilter.addAction(UserLoginFragment.Companion.ACTION_SHOW_WAITING_PAGE)
        intentFilter.addAction(UserLoginFragment.Companion.ACTION_HIDE_WAITING_PAGE)
        intentFilter.addAction(UserLoginFragment.Companion.ACTION_LOGIN_FAIL)
        intentFilter.addAction(UserLoginFragment.Companion.ACTION_SHOW_ADMIN_DIALOG)
        intentFilter.addAction(UserLoginFragment.Companion.ACTION_SHOW_FORGET_PASSWORD_PAGE)
        intentFilter.addAction(UserLoginFragment.Companion.ACTION_SHOW_SIGN_UP_PAGE)
        intentFilter.addAction(UserLoginFragment.Companion.ACTION_SEND_CHANGE_PASSWORD_COMMAND)
        intentFilter.addAction(UserLoginFragment.Companion.ACTION_SEND_SIGN_UP_COMMAND)
        // Registers for the ten actions handled by m_localBReceive, until onPause.
        LocalBroadcastManager.getInstance(activity!!).registerReceiver(m_localBReceive, intentFilter)
        // Registration here is undone in onPause, so broadcasts sent while the fragment is paused
        // are lost, not queued.
        isPause = false
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // The handler keeps a reference to this fragment through BaseHandler; its handleMessage
        // only defers to the base class.
        userLoginFragmentHandler = UserLoginFragmentHandler(this)
    }

    public override fun onPause() {
        isPause = true
        // Must mirror the registration in onResume, because a receiver left registered would still
        // reach this fragment's views after it stops.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(m_localBReceive)
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    public override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout supplies the flipper (pm_add_device_fragment_lay_page) and the content frame
        // that findView adds the waiting overlay to.
        return inflater.inflate(
            R.layout.pm_add_device_fragment,
            container, false
        )
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        findView(view)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }

    // Loads the four slide animations and hooks the two out-animations, whose ends drive the page
    // bookkeeping: the next-out end calls onAnimationNextEnd and the back-out end calls
    // onAnimationBackEnd. Those hooks fire only when show_next or show_previous use these default
    // animations.
    fun findView(view: View) {
        flipper = view.findViewById<View>(R.id.pm_add_device_fragment_lay_page) as ViewFlipper
        mainViewModel = EdiViewModelProviders.of(requireActivity()).get(MainViewModel::class.java)
        m_animSlideNextIn = AnimationUtils.loadAnimation(view.context, R.anim.m_in_from_left)
        m_animSlideNextOut = AnimationUtils.loadAnimation(view.context, R.anim.m_out_to_right)
        m_animSlideBackIn = AnimationUtils.loadAnimation(view.context, R.anim.m_in_from_right)
        m_animSlideBackOut = AnimationUtils.loadAnimation(view.context, R.anim.m_out_to_left)
        if (m_animSlideNextOut != null) {
            m_animSlideNextOut?.setAnimationListener(object : AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                    try {
                        // An exception thrown while restoring the top bar after a forward slide is
                        // printed rather than allowed to escape the animation callback.
                        onAnimationNextEnd()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onAnimationRepeat(animation: Animation) {
                }
            })
        }
        if (m_animSlideBackOut != null) {
            m_animSlideBackOut?.setAnimationListener(object : AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                    onAnimationBackEnd()
                }

                override fun onAnimationRepeat(animation: Animation) {
                }
            })
        }
        // The waiting overlay is added to the content frame, not the flipper, so it covers
        // whichever page is showing without becoming a page itself; it starts hidden.
        m_pageWaiting = WaitingPage(activity)
        m_pageWaiting!!.visibility = View.GONE
        val layContent =
            view.findViewById<View>(R.id.pm_add_device_fragment_lay_content) as FrameLayout
        layContent.addView(m_pageWaiting)
    }

    // Shows msg in a one-button dialog titled with the sign-up title string.
    fun showMessageDialog(msg: String?) {
        DialogCreator.MessageType(
            this@UserLoginFragment, R.string.user_sign_up_title, msg,
            R.string.m_ok, getParentFragmentManager()
        )
    }

    fun showMessageDialog2(msg: String?) {
        DialogCreator.MessageType2(
            this@UserLoginFragment, R.string.user_sign_up_title, msg,
            R.string.m_ok, getParentFragmentManager()
        )
    }

    // Hides the whole bottom bar while this fragment is the one configuring it.
    override fun onBottomBarUISetting(root: View, ids: IntArray) {
        root.visibility = View.GONE
    }

    override fun removeBottomBarUIChanger() {
    }

    // When the stored login flag says the user has logged in before, Back on the login page leaves
    // this fragment for the previous one in the pager, and on any other page it steps back one
    // page. Otherwise the presenter decides, and any exception it throws is printed. The class
    // check is an exact match, so a subclass of UserLoginPage would count as another page.
    override fun onLeftButtonClicked() {
        hideKeyboard()
        if (KeyStoreUtils.Companion.getInstance(customViewPager!!.context)!!
                .isLoginOnce()
        ) {
            if (UserLoginPage::class.java == flipper!!.currentView.javaClass) {
                ChangePageHelper.showPreviousFragment(customViewPager!!)
            } else {
                showPreviousPage()
            }
        } else {
            try {
                presenter?.onLeftButtonClicked()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Called once the top bar exists: keeps its buttons and title for later page changes, fetches
    // the service and builds the first page.
    override fun onTopBarUISetting(
        root: FrameLayout, leftButton: ImageButton,
        rightButton: ImageButton, textView: TextView
    ) {
        m_btnLeft = leftButton
        m_btnRight = rightButton
        m_txtTitle = textView
        // Must come before show_LoginPage, which passes this service into the new login page.
        m_SrvAPI = (requireActivity() as MainActivity).getLifeService()!!
        if (activity != null) {
            textView.text = resources.getString(R.string.app_name)
        }
        // The login page sets its own title, so it comes after the app name.
        show_LoginPage()
    }

    override fun removeTopBarUIChanger() {
    }

    // Handles buttons of the plain dialogs by tag. The admin message switches the pager to tab 1.
    // A dialog tagged onlyMessage returns to the login page and, when both stored credentials are
    // longer than one character, fills them into it. Every path ends by cancelling the dialog, so
    // any other tag just closes it.
    override fun onDialogButtonClick(tag: String?, dialog: Dialog?, which: Int) {
        if (tag == "admin.login.msg") {
            ChangePageHelper.switchTabFragment(customViewPager!!, 1)
        } else if (tag == "onlyMessage") {
            // back_2Page defers its removals with post, but pageUserLogin is the same object that
            // stays in the flipper, so filling it in here is still seen.
            back_2Page(UserLoginPage::class.java)
            if (KeyStoreUtils.Companion.getInstance(customViewPager!!.context)!!
                    .userName != null && KeyStoreUtils.Companion
                    .getInstance(customViewPager!!.context)!!
                    .password != null
            ) {
                if (KeyStoreUtils.Companion
                        .getInstance(customViewPager!!.context)!!.userName!!
                        .length > 1 && KeyStoreUtils.Companion
                        .getInstance(customViewPager!!.context)!!.password!!
                        .length > 1
                ) {
                    pageUserLogin!!.updateAccPass(
                        KeyStoreUtils.Companion
                            .getInstance(customViewPager!!.context)!!.userName,
                        KeyStoreUtils.Companion
                            .getInstance(customViewPager!!.context)!!.password
                    )
                }
            }
        }
        dialog!!.cancel()
    }

    // Runs once the PIN dialog's views exist. The dialog is remembered under its flow before it is
    // wired, so the click listener can tell the two flows apart and a second request for the same
    // flow opens nothing.
    override fun onDialogShow(tag: String?, dialog: Dialog?) {
        if (tag == "forget.pass.verify.yesno") {
            ForgetPassVerifyDialog = dialog
            showVerifyDialog(dialog!!)
        } else if (tag == "sign.up.verify.yesno") {
            SignUpVerifyDialog = dialog
            showVerifyDialog(dialog!!)
        }
    }

    // A PIN dialog closed without its buttons (Back) must not block the next one.
    override fun onDialogDismiss(tag: String?) {
        if (tag == "forget.pass.verify.yesno" || tag == "sign.up.verify.yesno") releaseVerifyDialog()
    }

    // Wires the PIN dialog: the confirm button starts disabled and grey, and each of the pinCounts
    // fields is looked up by resource name, limited to one character and given a small numeric id.
    // Each field is linked to the next for focus and registered in pinEts, with its underline
    // indicator in pinFvs. Both lists must be empty on entry, as releaseVerifyDialog leaves them,
    // or the indexes below point at the old dialog's fields.
    private fun showVerifyDialog(dialog: Dialog) {
        dialog.findViewById<View>(R.id.positive_btn).isEnabled = false
        dialog.findViewById<View>(R.id.positive_btn).setBackgroundColor(
            resources!!
                .getColor(R.color.calendar_selected_date_text)
        )
        // The pre-increment makes names pin_1_root through pin_6_root for pinCounts 6, while the
        // list and id indexes run 0 to 5.
        var index = 0
        if (pinCounts > 0) {
            do {
                val name = "pin_" + ++index + "_root"
                val idS = resources!!.getIdentifier(name, "id", context!!.packageName)
                val root = dialog.findViewById<View>(idS)

                val text =
                    root.findViewById<View>(R.id.pin_et) as AppCompatEditText
                text.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(1))
                // Replacing the layout id with 0..5 makes each field's id equal to its position in
                // pinEts and pinFvs, which focusLine and the focus chain rely on.
                text.id = index - 1
                text.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }

                    override fun onTextChanged(
                        s: CharSequence,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {
                    }

                    // On every edit, a filled field passes focus to the next one, and the confirm
                    // button is enabled only while all six fields hold a character, its colour
                    // switched to match. Calling isValidPin here also refreshes pin.
                    override fun afterTextChanged(s: Editable) {
                        if (text != null && text.text!!.length > 0) {
                            if (text.focusSearch(View.FOCUS_DOWN) != null) {
                                text.focusSearch(View.FOCUS_DOWN).requestFocus()
                            }
                        }
                        if (isValidPin) {
                            dialog.findViewById<View>(R.id.positive_btn).isEnabled = true
                            dialog.findViewById<View>(R.id.positive_btn)
                                .setBackgroundResource(R.drawable.m_selector_button_blue)
                        } else {
                            dialog.findViewById<View>(R.id.positive_btn).isEnabled = false
                            dialog.findViewById<View>(R.id.positive_btn).setBackgroundColor(
                                resources!!
                                    .getColor(R.color.calendar_selected_date_text)
                            )
                        }
                    }
                })
                text.onFocusChangeListener = View.OnFocusChangeListener { view, b ->
                    if (b) {
                        // Focus moving into a field highlights the indicator with the same index,
                        // for example the third field (id 2) lights pinFvs[2].
                        focusLine(text.id)
                    }
                }
                if (index > 1) {
                    // pinEts[index - 2] is the field added in the previous pass, so each field's
                    // down-focus points at the next: field 0 to 1, 1 to 2, through 4 to 5.
                    pinEts[index - 2]!!.nextFocusDownId = text.id
                }
                pinEts.add(text)
                val imageView = root.findViewById<View>(R.id.pin_focus_iv) as ImageView
                pinFvs.add(imageView)
            } while (index < pinCounts)
        }
        // Highlights the first indicator; runs after the loop because it reads all six entries of
        // pinFvs.
        initPinFvsColor()
        // One listener serves both buttons and replaces any click listener set earlier on them, so
        // these clicks go to CustomOnClickListener rather than onDialogButtonClick.
        val l: View.OnClickListener = CustomOnClickListener()
        dialog.findViewById<View>(R.id.negative_btn).setOnClickListener(l)
        dialog.findViewById<View>(R.id.positive_btn).setOnClickListener(l)
    }

    // Colours indicator 0 with the accent and indicators 1 to 5 grey; the loop always visits
    // indexes 0 through 5, so pinFvs must hold six entries.
    private fun initPinFvsColor() {
        var index = 0
        do {
            val imgResId: Int
            imgResId = if (index == 0) {
                R.color.colorAccent
            } else {
                R.color.ediGreen_gray
            }
            ++index
            synchronized(pinFvs[index - 1]) { pinFvs[index - 1].setImageResource(imgResId) }
        } while (index <= 5)
    }

    // Marks only the indicator whose position equals index; index 4, for example, leaves 0 to 3
    // and 5 grey.
    private fun focusLine(index: Int) {
        var i = 0
        do {
            val imgResId: Int
            imgResId = if (i == index) {
                R.color.colorAccent
            } else {
                R.color.ediGreen_gray
            }
            ++i
            synchronized(pinFvs[i - 1]) { pinFvs[i - 1].setImageResource(imgResId) }
        } while (i <= 5)
    }

    // Holds the last complete code built by isValidPin; releaseVerifyDialog does not clear it.
    var pin: String? = null

    // Reads fields 0 through 5 in order and returns false at the first empty one, leaving pin
    // unchanged. When all are filled, the characters are joined in field order, so 1,2,3,4,5,6
    // becomes "123456", which is stored in pin before returning true. pinEts must hold six fields,
    // as showVerifyDialog builds.
    val isValidPin: Boolean
        get() {
            var index = 0
            var input: String? = ""
            do {
                val text = pinEts[index]
                val s = text!!.text.toString()
                if (s.length == 0) {
                    return false
                }
                input += s
            } while (++index <= 5)
            pin = input
            return true
        }

    // The isShown check keeps a repeated show request from restarting the overlay's message.
    fun showWaitingPage() {
        if (!m_pageWaiting!!.isShown) {
            m_pageWaiting!!.visibility = View.VISIBLE
            m_pageWaiting!!.showMsg(null)
        }
    }

    fun hideWaitingPage() {
        if (m_pageWaiting!!.isShown) {
            m_pageWaiting!!.hide()
        }
    }

    // Hides the left top-bar button through setButtonState, so the change lands on the button's
    // next message loop pass.
    fun loginBack2Previous() {
        setButtonState(m_btnLeft, R.drawable.i_back, View.GONE, true)
    }

    private class UserLoginFragmentHandler(reference: UserLoginFragment?) :
        BaseHandler<UserLoginFragment?>(reference) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
        }
    }

    // Clearing the field lists lets the next PIN dialog rebuild them from index 0. Cancelling and
    // nulling both references closes whichever dialog is open and lets showSignUpVerifyDialog or
    // showForgetPassVerifyDialog open a new one.
    fun releaseVerifyDialog() {
        pinEts.clear()
        pinFvs.clear()
        if (ForgetPassVerifyDialog != null) {
            ForgetPassVerifyDialog!!.cancel()
            ForgetPassVerifyDialog = null
        }
        if (SignUpVerifyDialog != null) {
            SignUpVerifyDialog!!.cancel()
            SignUpVerifyDialog = null
        }
    }

    var pageUserForgetPass: UserForgetPassPage? = null
        private set
    var pageUserSignUp: UserSignUpPage? = null
        private set
    private var pageUserChangePassword: UserChangePasswordPage? = null

    private var userLoginFragmentHandler: UserLoginFragmentHandler? = null

    // Number of pin_N_root views showVerifyDialog looks up.
    var pinCounts = 6
    // Filled in field order by showVerifyDialog and emptied by releaseVerifyDialog; position
    // equals the field's id.
    var pinEts: MutableList<AppCompatEditText?> = ArrayList(pinCounts)
    // Underline indicators kept parallel to pinEts, so the same index names a field and its
    // indicator.
    var pinFvs: MutableList<ImageView> = ArrayList(pinCounts)

    // Reuses one change-password page. Re-adding it to the flipper works only because
    // onAnimationBackEnd removed it when it was left, since addView rejects a view that still has
    // a parent. The page switch is posted so it runs on the main thread after the current pass,
    // while the title changes at once.
    fun showChangePasswordPage() {
        if (pageUserChangePassword == null) {
            pageUserChangePassword = UserChangePasswordPage(
                flipper!!
                    .context
            )
        }
        flipper!!.post { show_next(pageUserChangePassword!!, null, null) }
        m_txtTitle!!.text = resources.getText(R.string.user_change_password_title)
    }

    // Throws if the change-password page was never shown in this fragment, because the page is
    // created lazily.
    fun getConfirmedChangePassword(): String? {
        return pageUserChangePassword!!.comfirmedPass
    }

    fun showChangePasswordSuccessDialog() {
        DialogCreator.MessageType(
            this, R.string.user_change_password_title,
            R.string.m_setup_success, R.string.m_ok, getParentFragmentManager()
        )
    }

    fun showSignUpSuccessDialog() {
        DialogCreator.MessageType(
            this, R.string.user_sign_up_title,
            R.string.m_setup_success, R.string.m_ok, getParentFragmentManager()
        )
    }

    // Opens the sign-up PIN dialog only if none is already remembered; onDialogShow records it and
    // wires its fields.
    fun showSignUpVerifyDialog() {
        if (SignUpVerifyDialog == null) {
            DialogCreator.CustomViewType(this, R.string.enter_verification_code,
                R.layout.dialog_enter_pin, "sign.up.verify.yesno", getParentFragmentManager()
            )
        }
    }

    fun getConfirmedSignUpPassword(): String? {
        return pageUserSignUp!!.comfirmedPass
    }

    // Acts only when the sign-up page is on screen; on any other page nothing is cleared.
    fun clearData() {
        if (flipper!!.currentView.javaClass == UserSignUpPage::class.java) {
            (flipper!!.currentView as UserSignUpPage).clearData()
        }
    }

    fun showPreviousPage() {
        flipper!!.post { show_previous(null, null) }
    }

    // Pushes a page: it is added as the last child and showNext moves onto it, which assumes the
    // current page is the last child, as the trimming in onAnimationBackEnd keeps it. Null
    // animations fall back to the forward slide, whose out-animation listener is what later calls
    // onAnimationNextEnd. Off the main thread it only logs and returns, so callers post it through
    // the flipper.
    private fun show_next(v: View, animIn: Animation?, animOut: Animation?) {
        var animIn = animIn
        var animOut = animOut
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MyLog.w("Warning", "show_next must run on main thread")
            return
        }
        if (animIn == null) {
            animIn = m_animSlideNextIn
        }
        if (animOut == null) {
            animOut = m_animSlideNextOut
        }
        flipper!!.inAnimation = animIn
        flipper!!.outAnimation = animOut
        flipper!!.addView(v)
        flipper!!.showNext()
        // Both top-bar buttons stay disabled during the slide; onAnimationNextEnd re-enables the
        // left one for the three pushed page types.
        m_btnLeft!!.isEnabled = false
        m_btnRight!!.isEnabled = false
        // Visible top-bar views play the page's out-animation so they slide out together with the
        // page.
        if (m_btnLeft!!.visibility == View.VISIBLE) {
            m_btnLeft!!.startAnimation(animOut)
        }
        if (m_btnRight!!.visibility == View.VISIBLE) {
            m_btnRight!!.startAnimation(animOut)
        }
        if (m_txtTitle!!.visibility == View.VISIBLE) {
            m_txtTitle!!.startAnimation(animOut)
        }
    }

    // Mirror of show_next for going back: it only moves the displayed child, and
    // onAnimationBackEnd, hooked to the default back out-animation, restores the top bar and
    // removes the pages left behind.
    private fun show_previous(animIn: Animation?, animOut: Animation?) {
        var animIn = animIn
        var animOut = animOut
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MyLog.w("Warning", "show_previous must run on main thread")
            return
        }
        if (animIn == null) {
            animIn = m_animSlideBackIn
        }
        if (animOut == null) {
            animOut = m_animSlideBackOut
        }
        flipper!!.inAnimation = animIn
        flipper!!.outAnimation = animOut
        flipper!!.showPrevious()
        m_btnLeft!!.isEnabled = false
        m_btnRight!!.isEnabled = false
        if (m_btnLeft!!.visibility == View.VISIBLE) {
            m_btnLeft!!.startAnimation(animOut)
        }
        if (m_btnRight!!.visibility == View.VISIBLE) {
            m_btnRight!!.startAnimation(animOut)
        }
        if (m_txtTitle!!.visibility == View.VISIBLE) {
            m_txtTitle!!.startAnimation(animOut)
        }
    }

    // Jumps back to the page of class clsTo. The scan records the last child of that class as
    // previous and the child matching the current page's class as next, and the pages between them
    // are removed before one back step. For [Login, ForgetPass, ChangePassword] showing
    // ChangePassword with clsTo Login: previous 0, next 2, so index 1 is removed, leaving Login
    // just before the current page. If the current page is itself clsTo, or clsTo is absent, next
    // or previous stays -1 and nothing happens.
    private fun back_2Page(clsTo: Class<*>) {
        val count = flipper!!.childCount
        var next = -1
        var previous = -1
        if (count > 0) {
            var i = 0
            do {
                if (clsTo == flipper!!.getChildAt(i).javaClass) {
                    previous = i
                } else if (flipper!!.currentView.javaClass == flipper!!
                        .getChildAt(i).javaClass
                ) {
                    next = i
                }
            } while (++i < count)
        }
        if (next != -1 && previous != -1) {
            val from = previous + 1
            val to = next
            flipper!!.post {
                if (from < to) {
                    var i = from
                    do {
                        // Removing at the fixed index from, to - from times, works because each
                        // removal shifts the following pages down into that slot.
                        flipper!!.removeViewAt(from)
                    } while (++i < to)
                }
                show_previous(null, null)
            }
        }
    }

    // Resets the stack to a single, freshly built login page, whose left button is shown and right
    // button hidden.
    private fun show_LoginPage() {
        flipper!!.removeAllViews()
        pageUserLogin = UserLoginPage(
            flipper!!.context, m_SrvAPI, nFromPage,
            mainViewModel!!
        )
        flipper!!.addView(pageUserLogin)
        setButtonState(m_btnLeft, R.drawable.i_back, View.VISIBLE, true)
        setButtonState(m_btnRight, R.drawable.ic_mode_edit, View.GONE, true)
        m_txtTitle!!.text = resources.getText(R.string.user_login_title)
    }

    // Same lazy create-and-push pattern as showChangePasswordPage, for the forgot-password page.
    private fun showForgetPasswordPage() {
        if (pageUserForgetPass == null) {
            pageUserForgetPass = UserForgetPassPage(
                flipper!!
                    .context
            )
        }
        flipper!!.post { show_next(pageUserForgetPass!!, null, null) }
        m_txtTitle!!.text = resources.getText(R.string.user_forget_password_title)
    }

    // Same lazy create-and-push pattern, for the sign-up page.
    private fun showSignUpPage() {
        if (pageUserSignUp == null) {
            pageUserSignUp = UserSignUpPage(
                flipper!!
                    .context
            )
        }
        flipper!!.post { show_next(pageUserSignUp!!, null, null) }
        m_txtTitle!!.text = resources.getText(R.string.user_sign_up_title)
    }

    // The tag admin.login.msg is what onDialogButtonClick matches to switch the pager to tab 1.
    private fun showAdminMsg() {
        val cdo = DialogCreator.createOptions(this)
        cdo.setMessage(R.string.admin_msg)
        cdo.setPositiveLabel(R.string.m_ok)
        cdo.create(getParentFragmentManager(), "admin.login.msg")
    }

    // Guarded like showSignUpVerifyDialog, so repeated next requests open at most one PIN dialog.
    private fun showForgetPassVerifyDialog() {
        if (ForgetPassVerifyDialog == null) {
            DialogCreator.CustomViewType(
                this, R.string.enter_verification_code,
                R.layout.dialog_enter_pin, "forget.pass.verify.yesno", getParentFragmentManager()
            )
        }
    }

    // Runs when a back slide ends. It first restores the top bar for the page now showing, and on
    // the login page it also calls releaseBtn on that page. It then walks the children: i advances
    // until the first child with the current page's class, and every child after it is removed at
    // the same index. For [Login, SignUp, ChangePassword] showing SignUp, the match is at 1 and
    // ChangePassword is removed.
    fun onAnimationBackEnd() {
        if (UserLoginPage::class.java == flipper!!.currentView.javaClass) {
            setButtonState(m_btnLeft, R.drawable.i_back, View.VISIBLE, true)
            setButtonState(m_btnRight, R.drawable.ic_mode_edit, View.GONE, true)
            m_txtTitle!!.text = resources.getText(R.string.user_login_title)
            pageUserLogin!!.releaseBtn()
        } else if (flipper!!.currentView.javaClass == UserForgetPassPage::class.java) {
            setButtonState(m_btnLeft, R.drawable.i_back, View.VISIBLE, true)
        } else if (flipper!!.currentView.javaClass == UserSignUpPage::class.java) {
            setButtonState(m_btnLeft, R.drawable.i_back, View.VISIBLE, true)
        }
        // Remove every page after the current one
        var i = 0
        var noDeleteNum = -1
        // getChildAt returns null past the last child, which ends the loop once all trailing pages
        // are gone.
        while (flipper!!.getChildAt(i) != null) {
            if (noDeleteNum >= 0) {
                flipper!!.removeViewAt(i)
            } else {
                if (flipper!!.currentView.javaClass == flipper!!
                        .getChildAt(i).javaClass
                ) {
                    noDeleteNum = i
                }
                i++
            }
        }
    }

    // Re-enables the left button disabled by show_next; for a page of any other class it stays
    // disabled.
    fun onAnimationNextEnd() {
        if (flipper!!.currentView.javaClass == UserForgetPassPage::class.java) {
            setButtonState(m_btnLeft, R.drawable.i_back, View.VISIBLE, true)
        } else if (flipper!!.currentView.javaClass == UserChangePasswordPage::class.java) {
            setButtonState(m_btnLeft, R.drawable.i_back, View.VISIBLE, true)
        } else if (flipper!!.currentView.javaClass == UserSignUpPage::class.java) {
            setButtonState(m_btnLeft, R.drawable.i_back, View.VISIBLE, true)
        }
    }

    // Posted to the button, so it runs after the current code, for example after show_next has
    // disabled the buttons. A value of -1 skips the image or the visibility, but the enabled state
    // is always applied.
    private fun setButtonState(
        btn: ImageButton?, nResId: Int, nVisibility: Int,
        bEnabled: Boolean
    ) {
        btn!!.post {
            if (nResId != -1) {
                btn.setImageResource(nResId)
            }
            if (nVisibility != -1) {
                btn.visibility = nVisibility
            }
            btn.isEnabled = bEnabled
        }
    }

    fun hideKeyboard() {
        val imm =
            activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the flipper's window token, so flipper must already be set by findView.
        imm.hideSoftInputFromWindow(flipper!!.windowToken, 0)
    }

    override fun onRightButtonClicked() {}

    override fun toString(): String {
        return "AddNew"
    }

    // Dispatches the fragment's broadcasts. It ignores them while the fragment is not visible,
    // before the top bar has handed over its buttons, before the login page exists, or while the
    // flipper shows nothing. The first six actions are matched exactly and the last four by
    // suffix.
    private val m_localBReceive: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (!isVisible) {
                return
            }
            if (m_btnRight != null) {
                if (pageUserLogin == null) {
                    return
                }
                if (flipper!!.currentView == null) {
                    return
                }
                val _action = intent.action
                if (_action == ACTION_MAIN_NEXT) {
                    // Next acts only on the forgot-password page, where it opens the PIN dialog.
                    if (UserForgetPassPage::class.java == flipper!!.currentView.javaClass) {
                        showForgetPassVerifyDialog()
                    }
                } else if (_action == ACTION_MAIN_BACK) {
                    showPreviousPage()
                } else if (_action == ACTION_SHOW_WAITING_PAGE) {
                    showWaitingPage()
                } else if (_action == ACTION_HIDE_WAITING_PAGE) {
                    hideWaitingPage()
                } else if (_action == ACTION_LOGIN_FAIL) {
                    hideWaitingPage()
                    // The response extra must be present. Known server texts are swapped for
                    // localized messages, and any other text is shown as received.
                    var str = intent.getStringExtra("response")
                    if (str!!.contains("Invalid user ID")) {
                        str = getString(R.string.user_login_fail_account_not_exist)
                    } else if (str.contains("Password not matched.")) {
                        str = getString(R.string.user_login_fail_incorrect_password)
                    } else if (str.contains("already login in")) {
                        str = getString(R.string.user_login_fail_already_login)
                    }
                    DialogCreator.MessageType(
                        this@UserLoginFragment, R.string.user_login_title, str,
                        R.string.m_ok, getParentFragmentManager()
                    )
                } else if (_action == ACTION_SHOW_ADMIN_DIALOG) {
                    showAdminMsg()
                } else if (_action!!.endsWith(ACTION_SHOW_FORGET_PASSWORD_PAGE)) {
                    showForgetPasswordPage()
                } else if (_action.endsWith(ACTION_SHOW_SIGN_UP_PAGE)) {
                    showSignUpPage()
                } else if (_action.endsWith(ACTION_SEND_CHANGE_PASSWORD_COMMAND)) {
                    presenter!!.sendChangePasswordCommand()
                } else if (_action.endsWith(ACTION_SEND_SIGN_UP_COMMAND)) {
                    presenter!!.sendSignUpCommand()
                }
            }
        }
    }

    // Handles the PIN dialog buttons. Cancel closes and resets the dialog. Confirm does nothing
    // until all six fields are filled, and then calls the presenter for each flow whose dialog is
    // set before closing it.
    private inner class CustomOnClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            if (v.id == R.id.negative_btn) {
                if (ForgetPassVerifyDialog != null || SignUpVerifyDialog != null) {
                    releaseVerifyDialog()
                }
            } else if (v.id == R.id.positive_btn) {
                if (isValidPin) {
                    if (ForgetPassVerifyDialog != null) {
                        // pin still holds the value isValidPin just stored while the presenter
                        // callback runs, since releaseVerifyDialog comes after and does not clear
                        // it.
                        presenter!!.onForgetPassVerifyPositiveButtonClicked()
                    }
                    if (SignUpVerifyDialog != null) {
                        presenter!!.onSignUpVerifyPositiveButtonClicked()
                    }
                    releaseVerifyDialog()
                }
            }
        }
    }

    companion object {
        /**
         * Action names the receiver registered in onResume listens for; senders must use these
         * exact strings.
         */
        const val ACTION_MAIN_NEXT =
            "com.garmetra.airbox.userloginfragment.action.next"
        const val ACTION_MAIN_BACK =
            "com.garmetra.airbox.userloginfragment.action.back"
        const val ACTION_SHOW_WAITING_PAGE =
            "com.garmetra.airbox.userloginfragment.action.show.waiting.page"
        const val ACTION_HIDE_WAITING_PAGE =
            "com.garmetra.airbox.userloginfragment.action.hide.waiting.page"
        const val ACTION_LOGIN_FAIL =
            "com.garmetra.airbox.userloginfragment.action.login.fail"
        const val ACTION_SHOW_ADMIN_DIALOG =
            "com.garmetra.airbox.userloginfragment.action.show.admin.msg.dialog"
        const val ACTION_SHOW_FORGET_PASSWORD_PAGE =
            "com.garmetra.airbox.userloginfragment.action.show.forget.password.page"
        const val ACTION_SHOW_SIGN_UP_PAGE =
            "com.garmetra.airbox.userloginfragment.action.show.sign.up.page"
        const val ACTION_SEND_CHANGE_PASSWORD_COMMAND =
            "com.garmetra.airbox.userloginfragment.action.send.change.password.command"
        const val ACTION_SEND_SIGN_UP_COMMAND =
            "com.garmetra.airbox.userloginfragment.action.send.sign.up.command"
        const val FROM_MENU = 1
        const val FROM_MAIN = 2
        const val FROM_FAVORITELIST = 3
        const val FROM_FAVORITEMAP = 4
        @JvmStatic
        fun newInstance(customViewPager: CustomViewPager?, fromPage: Int): UserLoginFragment {
            val fragment = UserLoginFragment()
            fragment.customViewPager = customViewPager
            fragment.nFromPage = fromPage
            val model = UserLoginFragmentModel(customViewPager!!)
            val presenter = UserLoginFragmentPresenter(fragment, model)
            fragment.presenter = presenter
            return fragment
        }
    }
}
