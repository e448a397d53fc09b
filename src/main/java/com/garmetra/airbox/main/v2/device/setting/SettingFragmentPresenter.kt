/*
 * Drives the device settings page. It handles taps forwarded from SettingFragment and opens
 * dialogs through DialogCreator, with itself as the show, click and dismiss listener, then routes
 * each dialog result by its tag. For own devices it creates an AirBoxRemoter on first need, seeded
 * with connect and get-settings commands. onLifeCallback filters LifeService answers and hands
 * them to connect, login and custom-command handlers, which retry, open dialogs or queue further
 * commands. The remoter, the per-device login record and the password-dialog flag are kept here,
 * while isTryingLogin, isChangingName and settingData live on the model and tie the rename, login
 * and dialog paths together.
 */
package com.garmetra.airbox.main.v2.device.setting

import android.app.Dialog
import android.content.DialogInterface
import android.text.InputFilter
import android.text.InputType
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.ResponseData
import com.normerel.cloud.tsc.device.data.ConfigurationData
import com.normerel.cloud.tsc.listeners.ResponseListener1
import com.normerel.etx.handle.api.Safety
import com.garmetra.airbox.AirBoxApplication
import com.garmetra.airbox.MainActivity
import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.device.command.AirBoxReceiver
import com.garmetra.airbox.main.v2.device.command.AirBoxRemoter
import com.garmetra.airbox.main.v2.device.command.custom.ConnectCommand
import com.garmetra.airbox.main.v2.device.command.custom.DoRebootCommand
import com.garmetra.airbox.main.v2.device.command.custom.GetSettingsCommand
import com.garmetra.airbox.main.v2.device.command.custom.LoginCommand
import com.garmetra.airbox.main.v2.device.command.custom.SetNameCommand
import com.garmetra.airbox.main.v2.device.data.SettingData
import com.garmetra.airbox.main.v2.device.location.google.LocationGoogleFragment
import com.garmetra.airbox.main.v2.handle.GreenHook
import com.garmetra.airbox.main.v2.utils.ChangePageHelper
import com.garmetra.airbox.main.v2.utils.DataMakeHelper
import com.garmetra.airbox.main.v2.utils.GsonHelper
import com.garmetra.airbox.main.v2.widget.MyImageButton
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.tools.DialogCreator
import com.garmetra.airbox.tools.MyLog
import com.garmetra.airbox.tools.dialogfragment.CustomDialogFragment.CustomDialogInterface.onClickListener
import com.garmetra.airbox.tools.dialogfragment.CustomDialogFragment.CustomDialogInterface.onDismissListener
import com.garmetra.airbox.tools.dialogfragment.CustomDialogFragment.CustomDialogInterface.onShowListener
import com.garmetra.airbox.tools.keystore.cipher.KeyStoreUtils
import com.ns.greg.library.easy_input_filter.CharacterType
import com.ns.greg.library.easy_input_filter.EasyInputFilter
import com.ns.greg.library.fancy_logger.FancyLogger
import com.ns.greg.library.fasthook.BaseRunnable
import com.ns.greg.library.fasthook.functions.BaseRun
import java.util.HashMap
import java.util.concurrent.LinkedBlockingQueue

/**
 * One presenter serves one fragment and model pair. The ISettingFragmentPresenter overrides near
 * the end are entry points that other code calls, while the dialog listener methods receive every
 * dialog this class opens.
 */
class SettingFragmentPresenter(
    private val settingFragment: SettingFragment,
    private val settingFragmentModel: SettingFragmentModel
) :
    ISettingContract.ISettingFragmentPresenter, onShowListener,
    onClickListener, onDismissListener {
    /**
     * Stays null until createAirBoxRemoter runs, and shutDownExecutorService sets it back to null.
     * onLifeCallback treats null as "page left" and drops the answer, so the handlers below can
     * use !! once that check has passed.
     */
    private var airBoxRemoter: AirBoxRemoter? = null

    /**
     * Prevents a second change-password dialog from stacking on the first. It is set when one is
     * opened and cleared only in onDialogDismiss for the "changePass" tag.
     */
    private var isDialogShowing = false

    /**
     * Keyed by device ID. An entry (value true) is put only when a login answer returns 0. The
     * rename code checks only whether the key is present, never the value, and nothing here
     * removes entries.
     */
    private val loginOnaceHash = HashMap<String, Any>()

    init {
        // Runs during construction, so the model is given this presenter before any other method
        // of it can be called.
        start()
    }

    fun start() {
        settingFragmentModel.setPresenter(this)
    }

    @Synchronized
    private fun createAirBoxRemoter() {
        // An existing remoter is kept together with every command added to it since, such as
        // SetNameCommand, DoRebootCommand or LoginCommand.
        if (this.airBoxRemoter != null) {
            return
        }
        this.airBoxRemoter = AirBoxRemoter(LinkedBlockingQueue())
        airBoxRemoter!!.addCommandWithUnLimited(
            ConnectCommand(
                AirBoxReceiver(settingFragmentModel.lifeAPI),
                settingFragmentModel.deviceDataSet
            )
        )
        airBoxRemoter!!.addCommandWithUnLimited(
            GetSettingsCommand(
                AirBoxReceiver(settingFragmentModel.lifeAPI),
                settingFragmentModel.deviceDataSet
            )
        )
    }


    /**
     * Own devices need a working login before a device rename, unless the user is signed in and
     * the favorite's type is 1, which renames through the cloud. Without a recorded login, a
     * background wait lasts until the pending login finishes, then gives up with an unable-connect
     * message if none succeeded. Devices that are not own open the dialog directly, and their
     * rename only touches the local database.
     */
    override fun nameSettingClicked() {
        if (settingFragmentModel.deviceDataSet.isOwnDevice) {
            MainActivity.EntossMsgCallback(
                "showChangeNameDialog isLogin=" + KeyStoreUtils.getInstance(
                    settingFragment.requireContext()
                ).isLogin + ",ID=" + settingFragmentModel.deviceDataSet
                    .deviceID + ",isLoginOnce=" + loginOnaceHash[settingFragmentModel.deviceDataSet.deviceID])
            if (KeyStoreUtils.getInstance(settingFragment.requireContext()).isLogin) {
                val favData = settingFragmentModel.lifeAPI
                    .getFavoriteData(settingFragmentModel.deviceDataSet.deviceID!!)
                if (favData?.type == 1) {
                    // Set before the dialog opens so that the negative button, which clears it,
                    // and the success handlers see a rename in progress.
                    settingFragmentModel.isChangingName = true
                    showChangeNameDialog()
                    return
                }
            }
            // Set before waiting so that onReceivedLoginCallback, on a successful login, hides the
            // waiting page and opens the dialog itself while this flag is still true.
            settingFragmentModel.isChangingName = true
            if (loginOnaceHash[settingFragmentModel.deviceDataSet
                    .deviceID] != null
            ) {
                MainActivity.EntossMsgCallback(
                    "showChangeNameDialog getDeviceID=" + settingFragmentModel.deviceDataSet.deviceID + ",once=" + loginOnaceHash[settingFragmentModel.deviceDataSet
                        .deviceID]
                )
                showChangeNameDialog()
            } else {

                // The polling loop runs inside a BaseRunnable handed to GreenHook, and the block
                // given to addCallback checks the outcome after runImp returns.
                GreenHook.getInstance()
                    .addTask(object : BaseRunnable<BaseRun>() {
                        protected override fun runImp(): BaseRun? {
                            settingFragment.showWaitingPage(
                                settingFragment.getString(
                                    R.string.m_waitting
                                )
                            )
                            // Wait up to 3 minutes for the running login to finish
                            val timeStart = System.currentTimeMillis()
                            // Polls every 200 ms until onReceivedLoginCallback clears
                            // isTryingLogin, or 180 * 1000 = 180000 ms pass, which is at most
                            // about 900 checks. If no login was started the flag is already false,
                            // so the loop exits at once.
                            while (settingFragmentModel.isTryingLogin) {
                                try {
                                    // An interrupt is only printed, so the loop keeps waiting
                                    // until the flag clears or the time runs out.
                                    Thread.sleep(200)
                                } catch (e: InterruptedException) {
                                    e.printStackTrace()
                                }
                                if (System.currentTimeMillis() - timeStart > 180 * 1000) {
                                    break
                                }
                            }
                            return null
                        }
                    }).addCallback { _, _ ->
                        settingFragment.hideWaitingPage()
                        // Cleared whatever the outcome. A successful login has already opened the
                        // dialog from onReceivedLoginCallback while the flag was still true.
                        settingFragmentModel.isChangingName = false
                        // A missing entry means no login returned 0 for this ID during the wait,
                        // so the user sees the unable-connect message instead of the dialog.
                        if (loginOnaceHash[settingFragmentModel.deviceDataSet
                                .deviceID] == null
                        ) {
                            settingFragment.showMessageDialog(
                                AirBoxApplication.airBoxApplicationContext.getString(
                                    R.string.m_unable_connect
                                )
                            )
                        }
                    }.start()
            }
        } else {
            showChangeNameDialog()
        }
    }


    /**
     * The "changeName" tag links this dialog to the input filters set in onDialogShow and to the
     * button handling in onDialogButtonClick.
     */
    private fun showChangeNameDialog() {
        DialogCreator.CustomViewType(
            this,
            R.string.m_ok,
            R.string.cancel,
            R.layout.pm_change_name_dialog,
            "changeName",
            settingFragment.getParentFragmentManager()
        )
    }

    override fun fwVersionClicked() {
    }

    /**
     * The remoter is shut down before the page changes so that device answers arriving afterwards
     * are dropped by the null check in onLifeCallback.
     */
    override fun onLeftButtonClicked() {
        settingFragment.hideWaitingPage()

        shutDownExecutorService()
        val viewPager = settingFragmentModel.viewPager
        ChangePageHelper.showPreviousFragment(viewPager)
    }

    /**
     * The remoter is shut down here as well, so any connect or rename in progress stops, and a new
     * one needs connectToDevice to build a fresh remoter.
     */
    override fun locationSettingClicked() {
        shutDownExecutorService()
        val viewPager = settingFragmentModel.viewPager
        val lifeApi = settingFragmentModel.lifeAPI
        val fragment = LocationGoogleFragment.newInstance(
            settingFragmentModel.deviceDataSet, lifeApi, viewPager
        )
        ChangePageHelper.addFragment(viewPager, fragment)
    }

    /**
     * The positive answer is handled under the "remove.favorite.yesno" tag in onDialogButtonClick,
     * which removes from the profile when signed in or from the local database otherwise.
     */
    override fun removeFavoriteClicked() {
        DialogCreator.createOptions(this)
            .setTitle(R.string.pm_remove_from_favorite)
            .setMessage(R.string.pm_remove_from_favorite_message)
            .setPositiveLabel(R.string.m_yes)
            .setNegativeLabel(R.string.m_no)
            .create(
                settingFragment.getParentFragmentManager(),
                "remove.favorite.yesno"
            )
    }

    override fun removeDeviceClicked() {
        DialogCreator.YesNoType(
            this,
            R.string.pm_delete_title,
            R.string.pm_delete_device_message,
            R.string.m_yes,
            R.string.m_no,
            settingFragment.getParentFragmentManager()
        )
    }

    /**
     * A cached version, if present and non-empty, is shown first. IDs shorter than 64 characters
     * then start the connect sequence with no delay, and a login answer with return 0 may replace
     * the shown version. deviceID!! throws if the ID is null.
     */
    override fun getFWVersion() {
        if (settingFragmentModel.deviceDataSet.isOwnDevice) {
            val version = settingFragmentModel.deviceDataSet.fwVersion
            if (version != null && version.length != 0) {
                settingFragment.updateFWView(version)
            }
            val deviceID = settingFragmentModel.deviceDataSet.deviceID
            if (deviceID!!.length < 64) {
                connectToDevice(0)
            }
        }
    }

    /**
     * Only own devices connect. isTryingLogin is set before the command runs so that a rename
     * started meanwhile waits for the result. Failure paths call this with 5000, so each failed
     * connect or login schedules another attempt 5000 ms later.
     */
    private fun connectToDevice(delay: Long) {
        if (settingFragmentModel.deviceDataSet.isOwnDevice) {
            createAirBoxRemoter()
            settingFragmentModel.isTryingLogin = true
            airBoxRemoter!!.doCommandWithDelay(delay, 1, false)
        }
    }

    override fun getDeviceName(): String? {
        // Reads the name from the stored database record, so the result is null when the dataset
        // has no such record.
        val data = settingFragmentModel.deviceDataSet.dataBaseData
        MyLog.e("SettingFragmentPresenter", "getDeviceName data=" + data)
        return data?.strName
    }

    /**
     * Every answer from LifeService for any device passes through here. It is dropped if the page
     * has left or if the answer is for another device, and is then dispatched by job type.
     */
    override fun onLifeCallback(
        strDUID: String?,
        nJob: Int,
        nCustomID: Int,
        bpData: ByteArray?,
        nDataSize: Int,
        nReturn: Int
    ) {
        val dataSet: DeviceDataSet = settingFragmentModel.deviceDataSet
        MyLog.e(
            "SettingFragmentPresenter",
            "setting fragment, life callback strDUID=" + strDUID + ", job = " + nJob + ", cuid = " + nCustomID + ", return = " + nReturn
        )
        // Callbacks that arrive after shutDownExecutorService are ignored, as the other device pages do.
        if (airBoxRemoter == null) {
            FancyLogger.e("SettingFragmentPresenter", "Remoter is null", 1)
            return
        }

        // When signed in, a callback is accepted only if favorite data exists for this dataset's
        // ID and strDUID matches that ID, ignoring case. When signed out, strDUID must equal the
        // stored DUID that the connect used.
        if (KeyStoreUtils.getInstance(settingFragment.requireContext()).isLogin) {
            val data = settingFragmentModel.lifeAPI.getFavoriteData(dataSet.deviceID!!)
            if (data == null || !dataSet.deviceID.equals(strDUID, ignoreCase = true)) {
                FancyLogger.e("SettingFragmentPresenter", "Not our device", 1)
                return
            }
        } else if (dataSet.dataBaseData == null || strDUID != dataSet.dataBaseData!!.strDUID) {
            FancyLogger.e("SettingFragmentPresenter", "Not our device", 1)
            return
        }
        val lifeApi = settingFragmentModel.lifeAPI
        // Login and custom answers without a payload are dropped, and jobs other than these three
        // are ignored.
        when (nJob) {
            LifeService.JOB_CONNECT -> onReceivedConnectCallback(nReturn)
            LifeService.JOB_LOGIN -> if (bpData != null) {
                onReceivedLoginCallback(lifeApi, nReturn, dataSet, bpData, nDataSize)
            }

            LifeService.JOB_CUSTOM -> if (bpData != null) {
                onReceivedCustomCGICallback(
                    lifeApi,
                    nReturn,
                    nCustomID,
                    dataSet,
                    bpData,
                    nDataSize
                )
            }

            else -> {}
        }
    }

    /**
     * The second and later calls do nothing because of the null check, and the null left behind is
     * what onLifeCallback checks.
     */
    private fun shutDownExecutorService() {
        if (airBoxRemoter != null) {
            airBoxRemoter!!.executorServiceShutDownNow()
            airBoxRemoter = null
        }
    }

    private fun onReceivedConnectCallback(nReturn: Int) {
        // Returns 0 and -21 both move on by running command ID 4 at once. Any other return
        // schedules a full reconnect 5000 ms later.
        when (nReturn) {
            0, -21 -> {
                airBoxRemoter!!.doCommandWithDelay(0, 4, false)
            }

            else -> connectToDevice(5000)
        }
    }

    private fun onReceivedLoginCallback(
        lifeApi: LifeService,
        nReturn: Int,
        data: DeviceDataSet,
        bpData: ByteArray,
        nDataSize: Int
    ) {
        // The login has answered, so a rename waiting on it stops waiting.
        settingFragmentModel.isTryingLogin = false
        when (nReturn) {
            0 -> {
                // Recording the login here is what lets nameSettingClicked open the rename dialog
                // directly next time, and it ends the background wait with success.
                loginOnaceHash.put(data.deviceID!!, true)
                // Only the first nDataSize bytes are decoded, as UTF-8, before being parsed into
                // SettingData.
                val str = String(bpData, 0, nDataSize, Charsets.UTF_8)
                val response = GsonHelper.parserGarmetraJson(
                    str,
                    SettingData::class.java
                )
                // When parsing fails or the firmware string is empty, settingData is left as it
                // was. If it stays null, onDialogShow sets no name filter for IDs that are not 64
                // characters long, and SetNameCommand is given a maximum length of 0.
                if (response != null && response.objBasic.strFWVer.length != 0) {
                    updateFWInDataBase(data, lifeApi, response.objBasic.strFWVer)
                    settingFragment.updateFWView(response.objBasic.strFWVer)
                    settingFragmentModel.settingData = response
                }

                // Resumes a rename that nameSettingClicked left waiting for this login.
                if (settingFragmentModel.isChangingName) {
                    settingFragment.hideWaitingPage()
                    showChangeNameDialog()
                }
            }

            -30 -> {
                // ID 2 is the ID that typeChangePassPositiveOnClicked runs after queuing a new
                // LoginCommand with the entered password.
                airBoxRemoter!!.removeSpecificCommand(2)
                showChangePasswordDialog()
            }

            else -> connectToDevice(5000)
        }
    }

    private fun showChangePasswordDialog() {
        // Needs an attached activity, and the flag stops repeated -30 answers from opening several
        // dialogs at once.
        if (settingFragment.activity != null && !isDialogShowing) {
            isDialogShowing = true
            DialogCreator.CustomViewType(
                this,
                R.string.m_ok,
                R.string.cancel,
                R.layout.pm_change_password_dialog,
                "changePass",
                settingFragment.getParentFragmentManager()
            )
        }
    }

    private fun showChangeNameSuccessDialog() {
        DialogCreator.MessageType(
            this,
            R.string.m_device_name,
            R.string.dialog_message_set_name_done,
            R.string.m_ok,
            settingFragment.getParentFragmentManager()
        )
    }

    /**
     * Only custom ID 6 is acted on, the ID that sendChangeNameConfig runs. Success updates the
     * name and queues a reboot, while failures retry up to the cap or report an error.
     */
    private fun onReceivedCustomCGICallback(
        lifeApi: LifeService,
        nReturn: Int,
        nCustomID: Int,
        data: DeviceDataSet,
        bpData: ByteArray,
        nDataSize: Int
    ) {
        if (nReturn == 0) {
            when (nCustomID) {
                6 -> {
                    settingFragment.hideWaitingPage()
                    settingFragmentModel.isChangingName = false
                    // Reads back the name that typeChangeNamePositiveOnClicked stored in the
                    // model, and a null result skips the database write.
                    val name: String? = settingFragmentModel.getDataSets()
                    data.deviceName = name
                    if (name != null) {
                        updateNameInDataBase(data, lifeApi, name)
                    }
                    // Signed-out users see the new name in the title, and signed-in users get the
                    // success dialog instead.
                    if (!KeyStoreUtils.getInstance(settingFragment.requireContext()).isLogin) {
                        settingFragment.updateTitle(name)
                    } else {
                        showChangeNameSuccessDialog()
                    }
                    // ID 6 is removed so it cannot run again. The reboot command is then queued
                    // and ID 8 is run, the only call in this class that passes true as the third
                    // argument.
                    airBoxRemoter!!.removeSpecificCommand(nCustomID)
                    airBoxRemoter!!.addCommandWithUnLimited(
                        DoRebootCommand(
                            AirBoxReceiver(lifeApi),
                            data
                        )
                    )
                    airBoxRemoter!!.doCommandWithDelay(0, 8, true)
                }

                else -> {}
            }
        } else if (nReturn == -20 || nReturn == -25 || nReturn == -24) {
            if (nCustomID == 6) {
                // Retries stop once command 6 has run more than 3 times. Before that point,
                // these three returns reconnect from the start, while other failures rerun only
                // command 6.
                if (airBoxRemoter!!.getCommandExecutedTime(nCustomID) > 3) {
                    // Giving up clears the rename flag and removes ID 6, so a later rename starts
                    // again from a new SetNameCommand. For example, a count of 3 still retries,
                    // while a count of 4 or more ends here.
                    settingFragmentModel.isChangingName = false
                    airBoxRemoter!!.removeSpecificCommand(nCustomID)
                    settingFragment.showMessageDialog(
                        AirBoxApplication.airBoxApplicationContext.getString(
                            R.string.m_unable_connect
                        )
                    )
                } else {
                    connectToDevice(0)
                }
            }
        } else {
            // Same cap as above, but the retry reruns only ID 6 at once, and giving up shows the
            // setup-failed message instead of unable-connect.
            if (nCustomID == 6) {
                if (airBoxRemoter!!.getCommandExecutedTime(nCustomID) > 3) {
                    settingFragmentModel.isChangingName = false
                    airBoxRemoter!!.removeSpecificCommand(nCustomID)
                    settingFragment.showMessageDialog(
                        settingFragment.getString(
                            R.string.m_setup_failed
                        )
                    )
                } else {
                    airBoxRemoter!!.doCommandWithDelay(0, nCustomID, false)
                }
            }
        }
    }

    /**
     * Prefills the rename box and picks an input filter. For example, a 12-character ID with
     * nNameMaxLen 120 allows 29 characters minus the custom set. nNameMaxLen 32 allows 15
     * alphanumeric characters. A 64-character ID allows 30 characters. For a non-64 ID with no
     * settingData, no filter is set here.
     */
    override fun onDialogShow(tag: String?, dialog: Dialog?) {
        if (tag == "changeName") {
            val editText = dialog!!.findViewById<EditText>(R.id.dialog_change_name_text)
            editText.setText(settingFragmentModel.deviceDataSet.deviceName)
            editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
            val deviceID = settingFragmentModel.deviceDataSet.deviceID
            // A null ID counts as "not 64", so it takes the settingData branch.
            val length = if (deviceID == null) null else deviceID.length
            if (length == null || length != 64) {
                if (settingFragmentModel.settingData != null) {
                    val nameMaxLen = settingFragmentModel.settingData?.objBasic?.nNameMaxLen ?: 0
                    if (nameMaxLen >= 120) {
                        val inputFilter = EasyInputFilter.Builder()
                            .setMaxLength(29)
                            .setFilterType(CharacterType.CUSTOM)
                            .setCustomFilteredCharacters("\\/:*?\"<>|")
                            .build()
                        editText.setFilters(arrayOf<InputFilter?>(inputFilter))
                    } else {
                        val inputFilter = EasyInputFilter.Builder()
                            .setMaxLength(15)
                            .setAcceptorType(CharacterType.ALPHANUMERIC)
                            .setFilterType(CharacterType.SPECIAL_CHARACTER)
                            .build()
                        editText.setFilters(arrayOf<InputFilter?>(inputFilter))
                    }
                }
            } else {
                val inputFilter = EasyInputFilter.Builder()
                    .setMaxLength(30)
                    .setFilterType(CharacterType.CUSTOM)
                    .setCustomFilteredCharacters("\\/:*?\"<>|")
                    .build()
                editText.setFilters(arrayOf<InputFilter?>(inputFilter))
            }
        } else if (tag == "changePass") {
            // The password starts masked. The eye button uses its own current image as the state
            // to decide which way to toggle.
            val editText = dialog!!.findViewById<EditText>(R.id.dialog_change_password_text)
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance())

            val btn = dialog.findViewById<View>(R.id.custom_dialog_show_pw_btn)
            // The cast throws if the view with this ID is not a MyImageButton.
            val btnIcon = btn as MyImageButton
            btnIcon.setImageResource(R.drawable.switch_eye_btn)
            btnIcon.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (btnIcon.imageResource == R.drawable.switch_eye_btn) {
                        btnIcon.setImageResource(R.drawable.switch_eye_btn_active)
                        editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance())
                    } else {
                        btnIcon.setImageResource(R.drawable.switch_eye_btn)
                        editText.setTransformationMethod(PasswordTransformationMethod.getInstance())
                    }

                    // Switching the transformation method can move the caret, so it is put back at
                    // the end of any text.
                    val txtLength = editText.getText().toString().length
                    if (txtLength != 0) {
                        editText.setSelection(txtLength)
                    }
                }
            })
        }
    }

    override fun onDialogButtonClick(tag: String?, dialog: Dialog?, which: Int) {
        // The negative button cancels any dialog, and for "changeName" it also ends the rename
        // started in nameSettingClicked. On the positive button, a true result from a type handler
        // means the input was empty, so returning early keeps the dialog open with its error
        // shown.
        when (which) {
            DialogInterface.BUTTON_NEGATIVE -> {
                if (tag == "changeName") {
                    settingFragmentModel.isChangingName = false
                }
                dialog!!.cancel()
            }

            DialogInterface.BUTTON_POSITIVE -> {
                if (tag != null) when (tag) {
                    "onlyMessage" -> {
                        settingFragment.hideWaitingPage()

                        dialog!!.cancel()
                        ChangePageHelper.switchTabFragment(
                            settingFragmentModel.viewPager,
                            2
                        )
                    }

                    "changeName" -> {
                        if (typeChangeNamePositiveOnClicked(dialog!!)) return
                        dialog.cancel()
                    }

                    "changePass" -> {
                        if (typeChangePassPositiveOnClicked(dialog!!)) return
                        dialog.cancel()
                    }

                    "yesno" -> {
                        typeDeleteDevicePositiveOnClicked()
                        dialog!!.cancel()
                    }

                    "remove.favorite.yesno" -> {
                        // The dialog is closed before the removal starts. Signed-in users remove
                        // through the model's profile call, and signed-out users remove from the
                        // local database.
                        dialog!!.cancel()
                        if (KeyStoreUtils.getInstance(settingFragment.requireContext()).isLogin) {
                            settingFragmentModel.removeFromProfile()
                        } else {
                            removeDeviceFromDB(settingFragmentModel.deviceDataSet.deviceID!!)
                        }
                    }
                }
            }
        }
    }

    override fun onDialogDismiss(tag: String?) {
        // Only the change-password dialog resets the flag, and other tags are ignored.
        if (tag != null && tag == "changePass") {
            isDialogShowing = false
        }
    }


    /**
     * Returns true to keep the dialog open when the name is empty. For own devices, a signed-in
     * user with a type 1 favorite renames through the cloud, any other favorite goes through a
     * device command, and signed-out users always use the device command. Devices that are not own
     * are renamed only in the local database and the title.
     */
    private fun typeChangeNamePositiveOnClicked(dialog: Dialog): Boolean {
        val data = settingFragmentModel.deviceDataSet
        val lifeApi = settingFragmentModel.lifeAPI
        val inputText = (dialog.findViewById<View>(R.id.dialog_change_name_text) as EditText)
            .getText().toString()
        if (!checkLegalEdiText(inputText)) {
            dialog.findViewById<View?>(R.id.dialog_change_name_error).setVisibility(View.VISIBLE)
            return true
        } else {
            dialog.findViewById<View?>(R.id.dialog_change_name_error).setVisibility(View.GONE)
            if (data.isOwnDevice) {
                // The model is given the new name before the command is sent; the success
                // handlers of every path read it back.
                settingFragmentModel.updateDataSet(inputText)
                if (KeyStoreUtils.getInstance(settingFragment.requireContext()).isLogin) {
                    val favData =
                        settingFragmentModel.lifeAPI.getFavoriteData(data.deviceID!!)
                    if (favData != null) {
                        if (favData.type == 1) {
                            sendChangeNameConfig2Cloud(data, inputText)
                        } else {
                            sendChangeNameConfig(data, lifeApi, inputText)
                        }
                    }
                } else {
                    sendChangeNameConfig(data, lifeApi, inputText)
                }
            } else {
                updateNameInDataBase(data, lifeApi, inputText)
                settingFragment.updateTitle(inputText)
            }
        }
        return false
    }

    /**
     * Signed-in TSC devices are deleted through the model. Other signed-in devices, and signed-out
     * devices found by DataMakeHelper.contains, are dropped from the main view model, which is
     * then requeried before returning to tab 2. A signed-out device that is not found is left
     * alone.
     */
    private fun typeDeleteDevicePositiveOnClicked() {
        val lifeApi = settingFragmentModel.lifeAPI
        if (KeyStoreUtils.getInstance(settingFragment.requireContext()).isLogin) {
            if (settingFragmentModel.isTSCDevice()) {
                settingFragmentModel.deleteDevice()
            } else {
                settingFragment.getMainViewModel()!!
                    .removeDeviceID(settingFragmentModel.deviceDataSet.deviceID!!)
                queryDeviceImmediately()
                change2FavoritePage()
            }
        } else {
            if (DataMakeHelper.contains(
                    lifeApi,
                    settingFragmentModel.deviceDataSet.deviceID
                )
            ) {
                settingFragment.getMainViewModel()!!
                    .removeDeviceID(settingFragmentModel.deviceDataSet.deviceID!!)
                queryDeviceImmediately()
                change2FavoritePage()
            }
        }
    }


    /**
     * Returns true to keep the dialog open when the password is empty. Signed-in users hand the
     * password to the model, and updatePnvNewPasswordSuccess then reconnects. Signed-out users
     * store it in the database record, put that record on the dataset for the login command, and
     * run login ID 2 through the existing remoter.
     */
    private fun typeChangePassPositiveOnClicked(dialog: Dialog): Boolean {
        val data = settingFragmentModel.deviceDataSet
        val lifeApi = settingFragmentModel.lifeAPI
        val inputText = (dialog.findViewById<View>(R.id.dialog_change_password_text) as EditText)
            .getText().toString()
        if (!checkLegalEdiText(inputText)) {
            dialog.findViewById<View?>(R.id.dialog_change_password_error)
                .setVisibility(View.VISIBLE)
            return true
        } else {
            dialog.findViewById<View?>(R.id.dialog_change_password_error)
                .setVisibility(View.GONE)
            if (KeyStoreUtils.getInstance(settingFragment.requireContext()).isLogin) {
                settingFragmentModel.updatePnvNewPassword(data.deviceID!!, inputText)
            } else {
                val dbData = DataMakeHelper.getDatabaseData(lifeApi, data.deviceID!!)
                if (dbData != null) {
                    dbData.strPassword = inputText
                    lifeApi.update(dbData)
                    data.dataBaseData = dbData
                    airBoxRemoter!!.addCommandWithUnLimited(
                        LoginCommand(
                            AirBoxReceiver(lifeApi),
                            data
                        )
                    )
                    airBoxRemoter!!.doCommandWithDelay(0, 2, false)
                }
            }
        }
        return false
    }


    override fun change2FavoritePage() {
        ChangePageHelper.switchTabFragment(settingFragmentModel.viewPager, 2)
    }

    override fun showRemoveFavFail(msg: String?) {
        DialogCreator.MessageType(
            this,
            R.string.pm_delete_title,
            msg,
            R.string.m_ok,
            settingFragment.getParentFragmentManager()
        )
    }

    override fun showDeleteSuccess() {
        DialogCreator.MessageType(
            this,
            R.string.pm_delete_title,
            R.string.dialog_message_delete_device_done,
            R.string.m_ok,
            settingFragment.getParentFragmentManager()
        )
    }

    override fun showDeleteFail(msg: String?) {
        DialogCreator.MessageType(
            this,
            R.string.pm_delete_title,
            msg,
            R.string.m_ok,
            settingFragment.getParentFragmentManager()
        )
    }

    /**
     * The title varies by caller, but the message is always the no-internet text.
     */
    override fun showFailDialog(titleId: Int) {
        DialogCreator.MessageType(
            this,
            titleId,
            R.string.m_no_internet,
            R.string.m_ok,
            settingFragment.getParentFragmentManager()
        )
    }


    override fun updatePnvNewPasswordSuccess() {
        MyLog.e("SettingFragmentPresenter", " updatePnvNewPasswordSuccess")
        // After the model accepts the new password, the connect sequence restarts with no delay.
        connectToDevice(0)
    }

    fun removeDeviceFromDB(deviceId: String) {
        settingFragmentModel.removeDeviceFromDB(deviceId)
    }

    override fun queryDeviceImmediately() {
        settingFragment.getMainViewModel()!!.queryDeviceImmediately()
    }

    override fun refleshDB() {
        queryDeviceImmediately()
    }

    /**
     * Updates only the first record whose DUID matches the device ID or whose MAC matches the
     * dataset MAC, both ignoring case. The main view model is then told by DUID when its length is
     * 12 or 64, otherwise by MAC. For example, a 20-character DUID notifies by MAC, and mac!!
     * throws if the MAC is null.
     */
    private fun updateNameInDataBase(data: DeviceDataSet, lifeApi: LifeService, name: String) {
        for (d in lifeApi.database) {
            if (d.strDUID.equals(
                    data.deviceID,
                    ignoreCase = true
                ) || d.mac.equals(data.mac, ignoreCase = true)
            ) {
                d.strName = name
                lifeApi.update(d)
                settingFragment.hideWaitingPage()
                val id = d.strDUID
                if (id != null && id.length != 0 && (id.length == 12 || id.length == 64)) {
                    settingFragment.getMainViewModel()!!.updateDevice(id)
                } else {
                    settingFragment.getMainViewModel()!!.updateDevice(d.mac!!)
                }
                break
            }
        }
    }

    private fun updateFWInDataBase(data: DeviceDataSet, lifeApi: LifeService, fw: String) {
        for (d in lifeApi.database) {
            // Unlike the name update, this matches by exact, case-sensitive DUID only, and stops
            // at the first match.
            if (d.strDUID == data.deviceID) {
                d.strFWUpgradeVer = fw
                lifeApi.update(d)
                break
            }
        }
    }

    private fun checkLegalEdiText(inputText: String?): Boolean {
        // Rejects only null or empty text, so a name of spaces such as "  " passes.
        return !(inputText == null || inputText.length == 0)
    }

    /**
     * Builds the remoter if needed and adds SetNameCommand, with a maximum name length from the
     * loaded settings or 0 when none were loaded. It runs ID 6 at once, and the answer arrives in
     * onReceivedCustomCGICallback.
     */
    private fun sendChangeNameConfig(data: DeviceDataSet, lifeApi: LifeService, name: String) {
        MyLog.e("SettingFragmentPresenter", "sendChangeNameConfig")
        createAirBoxRemoter()
        airBoxRemoter!!.addCommandWithUnLimited(
            SetNameCommand(
                AirBoxReceiver(lifeApi),
                data,
                name,
                settingFragmentModel.settingData?.objBasic?.nNameMaxLen ?: 0
            )
        )
        airBoxRemoter!!.doCommandWithDelay(0, 6, false)
        settingFragment.showWaitingPage(settingFragment.getString(R.string.m_waitting))
    }

    private fun sendChangeNameConfig2Cloud(data: DeviceDataSet, name: String) {
        try {
            // Only IllegalAccessException is caught around this call chain, and it is only
            // printed, so the rename flag stays set in that case.
            val deviceApi = Safety.Plugin_2.userApi().deviceApi()
            val deviceID = data.deviceID
            val configurationData = ConfigurationData.Builder(deviceID!!)
            configurationData.setName(name)
            deviceApi.setConfiguration(
                configurationData,
                object : ResponseListener1<String, ResponseData> {
                    override fun onNotify(
                        tag: String,
                        data: ResponseData?,
                        status: RequestStatus,
                        e: Exception?
                    ) {
                        // Success needs both no exception and a status whose value is "ok",
                        // ignoring case. The title is read back from the model, and the inner name
                        // shadows the parameter.
                        if (e == null && status.getValue().equals("ok", ignoreCase = true)) {
                            settingFragmentModel.isChangingName = false
                            val name: String? = settingFragmentModel.getDataSets()
                            settingFragment.updateTitle(name)
                            showChangeNameSuccessDialog()
                        } else {
                            settingFragmentModel.isChangingName = false
                            settingFragment.showMessageDialog(
                                settingFragment.getString(
                                    R.string.m_setup_failed
                                )
                            )
                        }
                    }
                })
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
    }
}
