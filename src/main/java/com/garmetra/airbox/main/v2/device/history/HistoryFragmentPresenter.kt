/*
 * Runs the device history screen. It loads history data through the model, keeps a live command
 * link to one device while the page is open, and handles the favorite, settings and password
 * dialogs. A remoter, built only when first needed, holds the device commands. onLifeCallback
 * chains the connect, login and status steps, and each return code picks the next command index, a
 * delay or a give-up message. The remoter reference is the shared state: shutting it down nulls
 * it, callbacks are then ignored, and connectToDevice builds a new one. Dialog results come back
 * through the listener methods, keyed by tag.
 */
package com.garmetra.airbox.main.v2.device.history

import android.app.Dialog
import android.content.DialogInterface
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import com.garmetra.airbox.AirBoxApplication
import com.garmetra.airbox.MainActivity
import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.device.command.AirBoxReceiver
import com.garmetra.airbox.main.v2.device.command.AirBoxRemoter
import com.garmetra.airbox.main.v2.device.command.custom.ConnectCommand
import com.garmetra.airbox.main.v2.device.command.custom.DisconnectCommand
import com.garmetra.airbox.main.v2.device.command.custom.GetDeviceStatusCommand
import com.garmetra.airbox.main.v2.device.command.custom.GetSettingsCommand
import com.garmetra.airbox.main.v2.device.command.custom.LoginCommand
import com.garmetra.airbox.main.v2.device.data.DeviceInfoData
import com.garmetra.airbox.main.v2.device.setting.SettingFragment
import com.garmetra.airbox.main.v2.handle.GreenHook
import com.garmetra.airbox.main.v2.obs.google.ObsGoogleFragment
import com.garmetra.airbox.main.v2.utils.ChangePageHelper
import com.garmetra.airbox.main.v2.utils.DataMakeHelper
import com.garmetra.airbox.main.v2.utils.GsonHelper
import com.garmetra.airbox.main.v2.utils.PM25Helper
import com.garmetra.airbox.main.v2.widget.MyImageButton
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.tools.DialogCreator
import com.garmetra.airbox.tools.MyLog
import com.garmetra.airbox.tools.dialogfragment.CustomDialogFragment
import com.garmetra.airbox.tools.keystore.cipher.KeyStoreUtils
import com.ns.greg.library.fancy_logger.FancyLogger
import com.ns.greg.library.fasthook.BaseRunnable
import com.ns.greg.library.fasthook.functions.EasyRun0
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import kotlin.text.Charsets

/**
 * The presenter passes itself as the show, click and dismiss listener to every dialog it creates,
 * so one set of callbacks serves both the "yesno" and "changePass" dialogs, told apart by tag.
 */
class HistoryFragmentPresenter(private val historyFragment: HistoryFragment,
                               private val historyFragmentModel: HistoryFragmentModel):
    IHistoryContract.IHistoryFragmentPresenter,
    CustomDialogFragment.CustomDialogInterface.onShowListener,
    CustomDialogFragment.CustomDialogInterface.onClickListener,
    CustomDialogFragment.CustomDialogInterface.onDismissListener {

    /**
     * Null until connectToDevice runs, and null again after shutDownAirBoxRemoter. Several methods
     * dereference it with !!, so they must only run while a connection is active.
     */
    private var airBoxRemoter: AirBoxRemoter? = null

    /**
     * Set when the change-password dialog is requested and cleared in onDialogDismiss, so repeated
     * -30 login replies cannot stack several copies of the dialog.
     */
    private var isDialogShowing = false

    /**
     * Registration happens at construction, so the model can call back into this presenter before
     * any other method here runs.
     */
    init {
        start()
    }

    fun start() {
        historyFragmentModel.presenter = this
    }

    /**
     * When getDataSets reports true, the method returns early. Otherwise it starts the cloud
     * history query and shows the current information of the device data set.
     */
    override fun historyData() {
        //Get initial data
        if (historyFragmentModel.getDataSets()) { return }
        //Just cloud
        historyFragmentModel.queryHistoryDataFromCloud()

        historyFragment.updateInformationView(historyFragmentModel.deviceDataSet)
    }

    override fun queryDataFailed() {
        historyFragment.showErrorView()
    }

    /**
     * createAirBoxRemoter returns at once if a remoter exists, so repeated calls reuse the same
     * command queue. Command index 1 then runs with no delay.
     */
    override fun connectToDevice() {
        this.createAirBoxRemoter()

        airBoxRemoter!!.doCommandWithDelay(0, 1, false)
    }

    override fun disconnect2Device() {
        // Without a remoter this does nothing; there is nothing to disconnect. Otherwise it
        // disconnects now and stops the remoter, so no status poll stays scheduled while paused.
        if (airBoxRemoter != null) {
            try {
                airBoxRemoter!!.doSpecificCommand(3, false)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            shutDownAirBoxRemoter()
        }
    }

    /**
     * Each command gets its own AirBoxReceiver, but all of them share the model's lifeAPI and the
     * same DeviceDataSet instance. Later changes to that data set, such as a new password record,
     * are therefore seen by every command.
     */
    private fun createAirBoxRemoter() {
        if (airBoxRemoter != null) {
            return
        }

        airBoxRemoter = AirBoxRemoter(LinkedBlockingQueue())
        airBoxRemoter!!.addCommandWithUnLimited(
            ConnectCommand(
                AirBoxReceiver(historyFragmentModel.lifeAPI),
                historyFragmentModel.deviceDataSet
            )
        )

        airBoxRemoter!!.addCommandWithUnLimited(
            GetSettingsCommand(
                AirBoxReceiver(historyFragmentModel.lifeAPI),
                historyFragmentModel.deviceDataSet
            )
        )
        airBoxRemoter!!.addCommandWithUnLimited(
            DisconnectCommand(
                AirBoxReceiver(historyFragmentModel.lifeAPI),
                historyFragmentModel.deviceDataSet
            )
        )

        airBoxRemoter!!.addCommandWithUnLimited(
           GetDeviceStatusCommand(
               AirBoxReceiver(historyFragmentModel.lifeAPI),
               historyFragmentModel.deviceDataSet
           )
       )
    }

    /**
     * Stopping the executor ends any delayed command still scheduled. Clearing the field makes
     * onLifeCallback ignore late replies and lets the next connectToDevice start fresh.
     */
    override fun shutDownAirBoxRemoter() {
        if (airBoxRemoter != null) {
            airBoxRemoter!!.executorServiceShutDownNow()
            airBoxRemoter = null
        }
    }

    override fun updateUpdateIcon(iconID: Int) {
        historyFragment.updateTopBarButtonView(iconID)
    }

    /**
     * A null deviceID gives a null length, which is not 64, so the result is false. Only an ID
     * exactly 64 characters long counts.
     */
    override val isTSCDevice: Boolean
        get() = historyFragmentModel.deviceDataSet.deviceID?.length == 64

    /**
     * Called after a password update while logged in. It adds a LoginCommand and runs index 2 at
     * once, and it assumes the remoter still exists.
     */
    override fun updatePnvNewPasswordSuccess() {
        MyLog.e("HistoryFragmentPresenter"," updatePnvNewPasswordSuccess")
        airBoxRemoter!!.addCommandWithUnLimited(
            LoginCommand(
                AirBoxReceiver(historyFragmentModel.lifeAPI),
                historyFragmentModel.deviceDataSet
            )
        )
        airBoxRemoter!!.doCommandWithDelay(0, 2, false)
    }

    /**
     * Entry point for every device reply. Replies are dropped while no remoter exists, then
     * filtered to this device, then dispatched by job type to the connect, login or custom
     * handlers. Job types other than these three are ignored.
     */
    override fun onLifeCallback(strDUID: String?, nJob: Int, nCustomID: Int,
                                bpData: ByteArray?, nDataSize: Int, nReturn: Int) {
        if (airBoxRemoter == null) {
            FancyLogger.e("HistoryFragmentPresenter", "Remoter is null", 1)
            return
        }


        //Check if it is our device.

        val data = historyFragmentModel.deviceDataSet
        val context = historyFragment.requireContext()
        // When logged out, the callback's DUID must match the locally stored record. When logged
        // in, strDUID must match this device's ID (ignoring case) and that ID must be among the
        // favorites.
        if (!KeyStoreUtils.getInstance(context).isLogin) {
            if (data.dataBaseData == null) {
                FancyLogger.e("HistoryFragmentPresenter", "Not our device", 1)
                return
            }
            if (strDUID != data.dataBaseData?.strDUID) {
                FancyLogger.e("HistoryFragmentPresenter", "Not our device", 1)
                return
            }
        } else {
            val lifeAPI = historyFragmentModel.lifeAPI
            // The DUID comparison ignores case, but the favorite lookup uses deviceID as stored.
            // An ID that matches yet is no longer a favorite is still rejected.
            if (!strDUID.equals(data.deviceID, ignoreCase = true) || lifeAPI.getFavoriteData(data.deviceID!!) == null) {
                FancyLogger.e("HistoryFragmentPresenter", "Not our device", 1)
                return
            }
        }


        val lifeAPI = historyFragmentModel.lifeAPI
        when (nJob) {
            LifeService.JOB_CONNECT -> {
                onReceivedConnectCallback(lifeAPI, nReturn, data);
            }
            LifeService.JOB_LOGIN -> {
                onReceivedLoginCallback(strDUID!!, lifeAPI, nReturn, data);
            }
            LifeService.JOB_CUSTOM -> {
                onReceivedCustomCGICallback(strDUID!!, lifeAPI, nReturn, nCustomID, data, bpData, nDataSize);
            }
        }
    }

    /**
     * Going back also stops the remoter, so no poll keeps running for a page that is no longer
     * shown.
     */
    override fun onLeftButtonClicked() {
        ChangePageHelper.showPreviousFragment(historyFragmentModel.viewPager)
        shutDownAirBoxRemoter()
    }

    /**
     * In edit mode, a recommended device that is not yet saved gets added. Any other device opens
     * its SettingFragment after the meter page is removed and the connection is stopped. Outside
     * edit mode the button toggles the favorite.
     */
    override fun onRightButtonClicked(currentMode: Int) {
        if (currentMode == HistoryFragment.EDIT_MODE) {
            if (this.isRecommendationDevice && !this.isDeviceAdded) {
                add2Favorite(currentMode)
            } else {
                historyFragment.removeMeterPage()
                shutDownAirBoxRemoter()
                MainActivity.EntossMsgCallback(
                    "history, onRightButtonClicked, isown = " + historyFragmentModel.deviceDataSet.isOwnDevice
                )
                ChangePageHelper.addFragment(
                    historyFragmentModel.viewPager, SettingFragment.newInstance(
                        historyFragmentModel.deviceDataSet,
                        historyFragmentModel.lifeAPI,
                        historyFragmentModel.viewPager
                    )
                )
            }
        } else {
            // A logged-in user's own device cannot be removed here: the click just returns. In
            // every other case removal first asks for confirmation in a yes/no dialog.
            if (this.isDeviceAdded) {
                // Check own device
                if (KeyStoreUtils.getInstance(AirBoxApplication.airBoxApplicationContext)
                        .isLogin &&
                    checkIsOwn(historyFragmentModel.deviceDataSet.deviceID!!)
                ) {
                    return
                }
                removeFromFavorite()
            } else {
                add2Favorite(currentMode)
            }
        }
    }

    /**
     * Needs an entry whose deviceID matches exactly and whose ownDevice equals 1. A null or empty
     * favorite list gives false.
     */
    private fun checkIsOwn(id: String): Boolean {
        val databaseData = historyFragmentModel.lifeAPI.favoriteAllList()
        if (databaseData != null && databaseData.size > 0) {
            for (data in databaseData) {
                if (data.deviceID == id && data.ownDevice == 1) {
                    return true
                }
            }
        }
        return false
    }

    override fun onLocationButtonClicked() {
        ChangePageHelper.addFragment(
            historyFragmentModel.viewPager, ObsGoogleFragment.newInstance(
                historyFragmentModel.viewPager, historyFragmentModel.deviceDataSet
            )
        )
    }

    /**
     * Nothing is removed here. The actual removal happens in typePositiveOnClicked when the user
     * confirms, because this presenter is the dialog's click listener.
     */
    private fun removeFromFavorite() {
        DialogCreator.YesNoType(
            this, R.string.pm_delete_title,
            R.string.pm_remove_from_favorite_message, R.string.m_yes, R.string.m_no,
            historyFragment.parentFragmentManager
        )
    }

    /**
     * The save runs as a GreenHook task. The weak link and the icon, toast and storage steps are
     * in Add2FavoriteRunnable.
     */
    private fun add2Favorite(currentMode: Int) {
        //Save the device to lifeService
        GreenHook.getInstance()
            .addTask(Add2FavoriteRunnable(this, currentMode))
            .start()
    }

    override val deviceName: String?
        get() = historyFragmentModel.deviceDataSet.deviceName

    override val adfStatus: Int
        get() = historyFragmentModel.deviceDataSet.adfStatus

    override val deviceDataSetODM: String?
        get() = historyFragmentModel.deviceDataSet.odm

    /**
     * Copies the name of the first database record whose strDUID equals the deviceID. If no record
     * matches, the name stays unchanged.
     */
    override fun updateDeviceName() {
        val data = historyFragmentModel.deviceDataSet
        val lifeAPI = historyFragmentModel.lifeAPI
        val databaseDataSet = lifeAPI.database

        for (dbData in databaseDataSet) {
            if (dbData.strDUID == data.deviceID) {
                data.deviceName = dbData.strName
                break
            }
        }
    }

    /**
     * Logged in, the device counts as added only if the favorite list is non-empty and lifeAPI
     * reports it as a favorite. Logged out, the local database lookup decides.
     */
    override val isDeviceAdded: Boolean
        get() {
            val lifeAPI = historyFragmentModel.lifeAPI
            val data = historyFragmentModel.deviceDataSet
            //if isLogin
            val context = historyFragment.requireContext()
            return if (KeyStoreUtils.getInstance(context).isLogin) {
                val favoriteData = lifeAPI.favoriteAllList()
                !(favoriteData.isNullOrEmpty()) && lifeAPI.isFavDevice(data.deviceID)
            } else { //DB
                DataMakeHelper.contains(lifeAPI, data.deviceID)
            }
        }

    val isRecommendationDevice: Boolean
        get() = historyFragmentModel.deviceDataSet.isRecommendDevice

    /**
     * Fills the status view from values already cached in the data set, before any live status
     * arrives. The temperature is converted to a string because the status field holds text.
     */
    override fun meterPageAdded() {
        val deviceInfoData = DeviceInfoData()
        val deviceDataSet = historyFragmentModel.deviceDataSet
        deviceInfoData.statusData.pM25Value = deviceDataSet.devicePM25
        deviceInfoData.statusData.temperature= deviceDataSet.deviceTemperature.toString()
        deviceInfoData.statusData.moisture = deviceDataSet.deviceHumidity

        historyFragment.updateStatusView(deviceInfoData, deviceDataSet.deviceName)
    }

    override fun drawView(historyV2DataSet: HistoryDataSet?) {
        historyFragment.drawView(historyV2DataSet)
    }

    /**
     * Index 1 is the connect command. Its executed count is reset on success, so a later reconnect
     * gets a fresh retry budget.
     */
    private fun onReceivedConnectCallback(lifeApi:LifeService,
                                          nReturn: Int, data: DeviceDataSet) {
        MyLog.e("history ","onReceivedConnectCallback nReturn-"+nReturn)
        val connectCommandIndex = 1
        // Return codes 0 and -21 both count as connected: the executed time is reset and the
        // settings login (command 4) runs at once.
        if (nReturn == 0 || nReturn == -21) {
            airBoxRemoter!!.setCommandExecutedTime(connectCommandIndex, 0)
            airBoxRemoter!!.doCommandWithDelay(0, 4, false)
            return
        }

        //Connect time out or failed.
        if (airBoxRemoter!!.getCommandExecutedTime(connectCommandIndex) > 3) {
            historyFragment.showMessageDialog(AirBoxApplication.airBoxApplicationContext
                .getString(R.string.m_unable_connect))

        } else {
            airBoxRemoter!!.doCommandWithDelay(5000, connectCommandIndex, false)
        }
    }
    /**
     * The strDUID, lifeApi and data parameters are not read. Only nReturn and the remoter's
     * counters decide the outcome.
     */
    private fun onReceivedLoginCallback(strDUID: String, lifeApi:LifeService,
                                        nReturn: Int, data: DeviceDataSet) {
        // The login is the settings command (4) here; a LoginCommand (2) joins only after a
        // password change.
        val loginCommandIndex = 4

        // 0 resets the login time and starts status polling. -30 (wrong password) removes a login
        // command left from an earlier password change and prompts for a new password, but only
        // while an activity is attached. Any other code retries up to the limit of 3.
        when (nReturn) {
            0 -> {
                airBoxRemoter!!.setCommandExecutedTime(loginCommandIndex, 0)
                //Doing get device status command -> CGI
                airBoxRemoter!!.doCommandWithDelay(0, 5, false)
            }
            -30 -> {
                //Login failed. device password error.
                if (historyFragment.activity != null) {
                    // Removing index 2 first means the LoginCommand from the last password change
                    // is not left in the queue, so the next change adds a fresh one.
                    airBoxRemoter!!.removeSpecificCommand(2)
                    showChangePasswordDialog()
                }
            }
            else -> {
                // Below the limit, the retry goes through the connect command (index 1) after 5000
                // ms, not straight back to login, so the whole connect-then-login sequence
                // repeats.
                if (airBoxRemoter!!.getCommandExecutedTime(loginCommandIndex) > 3) {
                    historyFragment.showMessageDialog(historyFragment.getString(R.string.m_unable_connect))
                } else {
                    airBoxRemoter!!.doCommandWithDelay(5000, 1, false)
                }
            }
        }
    }
    /**
     * Returns without showing anything when no activity is attached or a password dialog is
     * already open. The tag "changePass" routes its show, click and dismiss events back here.
     */
    private fun showChangePasswordDialog() {
        if (historyFragment.activity == null || isDialogShowing) {
            return
        }
        isDialogShowing = true
        DialogCreator.CustomViewType(
            this, R.string.m_ok, R.string.cancel, R.layout.pm_change_password_dialog, "changePass",
            historyFragment.parentFragmentManager
        )
    }
    /**
     * Only custom ID 5, the status query, is handled on success. A success for any other ID
     * schedules nothing further.
     */
    private fun onReceivedCustomCGICallback(strDUID: String, lifeApi:LifeService,
                                            nReturn: Int, nCustomID: Int, data: DeviceDataSet,
                                            bpData: ByteArray?, nDataSize: Int) {
        when (nReturn) {
            0 -> {
                if (nCustomID == 5) {
                    // Only the first nDataSize bytes are decoded. The buffer may be longer than
                    // the payload.
                    val json = String(bpData!!, 0,  nDataSize, Charsets.UTF_8)
                    val deviceInfoData: DeviceInfoData? =
                        GsonHelper.parserGarmetraJson(json, DeviceInfoData::class.java)
                        // A null result, a missing temperature or a failed adjustment skips the
                        // view update. The next poll is still scheduled below, so one bad reply
                        // does not stop polling.
                        try {
                            val temperature =
                                deviceInfoData!!.statusData.temperature!!
                            deviceInfoData.statusData.temperature =
                                PM25Helper.temperatureAdjusted(temperature)
                            historyFragment.updateStatusView(deviceInfoData, data.deviceName)
                        } catch (exception: Exception) {
                            //Ignore an unparsable status
                        }
                    //Wait for some time to query status. Repeat
                    airBoxRemoter!!.doCommandWithDelay(
                        5000,
                        5,
                        false
                    )
                }

            }
            -20, -25, -24 -> {
                //Connect again
                airBoxRemoter!!.doCommandWithDelay(0, 1, false)
            }
            else -> {
                // Any other failure retries the status query at once, with no delay and no count
                // limit.
                airBoxRemoter!!.doCommandWithDelay(0, 5, false)
            }
        }
    }
    /**
     * Only the password dialog needs setup. The field starts masked, and the eye button toggles
     * masking by checking which icon it currently shows.
     */
    override fun onDialogShow(tag: String?, dialog: Dialog?) {
        if (tag == "changePass") {
            val editText = dialog!!.findViewById<EditText>(R.id.dialog_change_password_text)
            editText.transformationMethod = PasswordTransformationMethod.getInstance()
            val eyeBorn = dialog.findViewById<MyImageButton>(R.id.custom_dialog_show_pw_btn)
            //2131231062: icon of the hidden-password state, 2131231063: icon of the shown-password state
            eyeBorn.setImageResource(2131231062)
            eyeBorn.setOnClickListener { view ->
                if (eyeBorn.imageResource == 2131231062) {
                    eyeBorn.setImageResource(2131231063)
                    editText.transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    eyeBorn.setImageResource(2131231062)
                    editText.transformationMethod = PasswordTransformationMethod.getInstance()
                }
                // Swapping the transformation method can move the cursor, so it is put back at the
                // end of any typed text.
                val str = editText.text.toString()
                if (str.isNotEmpty()) {
                    editText.setSelection(str.length)
                }
            }
        }
    }

    /**
     * The positive button is handled by tag, the negative button cancels, and any other button
     * does nothing.
     */
    override fun onDialogButtonClick(tag: String?, dialog: Dialog?, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                typePositiveOnClicked(tag, dialog)
            }
            DialogInterface.BUTTON_NEGATIVE -> dialog!!.cancel()
            else -> {
            }
        }
    }

    //Positive button handling by dialog tag
    private fun typePositiveOnClicked(tag: String?, dialog: Dialog?) {
        // Tags other than "yesno" and "changePass" leave the dialog open.
        when (tag) {
            "yesno" -> {
                // Logged in, the device is removed from the profile. Logged out, it is removed
                // from the view model and the button icon is reset to UNADDED_ICON. Both paths then requery.
                val context = historyFragment.requireContext()
                if (KeyStoreUtils.getInstance(context).isLogin) {
                    historyFragmentModel.removeFromProfile()
                } else {
                    historyFragment.updateTopBarButtonView(HistoryFragment.UNADDED_ICON)
                    if (historyFragment.mainViewModel != null) {
                        val selectedDevice = historyFragmentModel.deviceDataSet
                        historyFragment.mainViewModel!!.removeDeviceID(selectedDevice.deviceID!!)
                    }
                }
                //Need to requery immediately
                if (historyFragment.mainViewModel != null) {
                    historyFragment.mainViewModel!!.queryDeviceImmediately()
                }
                dialog!!.cancel()
            }

            "changePass" -> {
                // A true result means the password was rejected. The dialog stays open with its
                // error line visible so the user can retry.
                if (typeChangePassPositiveOnClicked(dialog)) return
                dialog!!.cancel()
            }
        }
    }

    //If change password positive clicked
    private fun typeChangePassPositiveOnClicked(dialog: Dialog?): Boolean {
        val deviceDataSet = historyFragmentModel.deviceDataSet
        val lifeAPI = historyFragmentModel.lifeAPI

        val editText = dialog!!.findViewById<EditText>(R.id.dialog_change_password_text)
        val newPassword = editText.text.toString()
        if (!checkLegalEdiText(newPassword)) { //Not legal
            dialog.findViewById<View>(R.id.dialog_change_password_error).visibility =
                View.VISIBLE
            return true
        } else {
            dialog.findViewById<View>(R.id.dialog_change_password_error).visibility = View.GONE
        }
        //if already login
        val context = historyFragment.requireContext()
        if (KeyStoreUtils.getInstance(context).isLogin) {
            historyFragmentModel.updatePnvNewPassword(deviceDataSet.deviceID!!, newPassword)
        } else {
            val databaseData = DataMakeHelper.getDatabaseData(lifeAPI, deviceDataSet.deviceID!!)

            if (databaseData != null) {
                databaseData.strPassword = newPassword
                lifeAPI.update(databaseData)

                // Putting the updated record on the shared data set means the LoginCommand, and
                // the DUID check in onLifeCallback, use the new record.
                deviceDataSet.dataBaseData = databaseData

                airBoxRemoter!!.addCommandWithUnLimited(
                    LoginCommand(
                        AirBoxReceiver(lifeAPI),
                        deviceDataSet
                    )
                )
                airBoxRemoter!!.doCommandWithDelay(0, 2, false)
            }
        }
        return false
    }

    /**
     * Null and empty strings are rejected. Any other string passes, including one made only of
     * spaces, such as "   ".
     */
    private fun checkLegalEdiText(newPassword: String?): Boolean {
        //Check the legal of newPassword
        return if (newPassword == null) //No string
            false else newPassword.length != 0
    }

    /**
     * Clearing the flag on dismiss lets a later -30 login reply show the password dialog again.
     */
    override fun onDialogDismiss(tag: String?) {
        if (tag != null && tag == "changePass") {
            isDialogShowing = false
        }
    }

    /**
     * Runs the add-to-favorite steps as a task. It shows the result first and then saves it: the
     * icon changes, a toast appears, and then the device is stored.
     */
    private class Add2FavoriteRunnable(reference: HistoryFragmentPresenter, private val currentMode: Int)
        : BaseRunnable<EasyRun0<Boolean>>() {
        private val instance: HistoryFragmentPresenter?

        init {
            this.instance = WeakReference(reference).get()
        }

        override fun getThreadName(): String = "Add2FavoriteRunnable"

        override fun runImp(): EasyRun0<Boolean> {
            // In edit mode the button becomes the settings button, because the device is now
            // added. Otherwise it shows the added state.
            if (currentMode == HistoryFragment.EDIT_MODE) {
                instance!!.historyFragment.updateTopBarButtonView(HistoryFragment.SETTING_ICON)
            } else {
                instance!!.historyFragment.updateTopBarButtonView(HistoryFragment.ADDED_ICON)
            }
            instance.historyFragment.showToast()
            val lifeAPI = instance.historyFragmentModel.lifeAPI
            val data = instance.historyFragmentModel.deviceDataSet
            //if isLogin
            val context = instance.historyFragment.requireContext()
            // Logged in, the device becomes a favorite and the user profile is updated. Logged
            // out, a local database record is built from the data set and inserted.
            if (KeyStoreUtils.getInstance(context).isLogin) {
                lifeAPI.addFavDevice(data)
                instance.historyFragmentModel.updateUserProfile()
            } else {
                val dataBaseData = DataMakeHelper.makeDatabaseData(data)
                DataMakeHelper.insert(lifeAPI, dataBaseData)
            }

            if (instance.historyFragment.mainViewModel != null) {
                instance.historyFragment.mainViewModel!!.addToFavorite(data)
            }
            // The task reports true once it completes and false when it is interrupted. No other
            // value is produced.
            return EasyRun0(true)
        }

        override fun interruptedImp(): EasyRun0<Boolean> {
            return EasyRun0(false)
        }
    }
}
