/*
 * Drives the history page's link to one air box. It queries stored history through the model and
 * builds a command remoter holding connect, login, disconnect and status commands. It then reacts
 * to the device's callbacks by scheduling commands by number, and the status reply reschedules
 * itself every 5000. The remoter, doConnect and isGettingStatus are shared by these paths.
 * disconnect2Device and either header button shut the remoter down and null it, so later callbacks
 * are dropped. A login result of -30 opens a password dialog whose positive button saves the new
 * password and runs command 2 again.
 */
package com.garmetra.airbox.main.v2.device.hitsory_v2

import android.app.Dialog
import android.content.DialogInterface
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText

import com.garmetra.airbox.AirBoxApplication
import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.tools.keystore.cipher.KeyStoreUtils
import com.garmetra.airbox.main.v2.device.command.AirBoxReceiver
import com.garmetra.airbox.main.v2.device.command.AirBoxRemoter
import com.garmetra.airbox.main.v2.device.command.custom.ConnectCommand
import com.garmetra.airbox.main.v2.device.command.custom.DisconnectCommand
import com.garmetra.airbox.main.v2.device.command.custom.GetDeviceStatusCommand
import com.garmetra.airbox.main.v2.device.command.custom.LoginCommand
import com.garmetra.airbox.main.v2.device.data.DeviceInfoData
import com.garmetra.airbox.main.v2.device.setting.SettingFragment
import com.garmetra.airbox.main.v2.utils.ChangePageHelper
import com.garmetra.airbox.main.v2.utils.DataMakeHelper
import com.garmetra.airbox.main.v2.utils.GsonHelper
import com.garmetra.airbox.main.v2.utils.PM25Helper
import com.garmetra.airbox.main.v2.widget.MyImageButton
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.service.db.DatabaseData
import com.garmetra.airbox.tools.DialogCreator
import com.garmetra.airbox.tools.dialogfragment.CustomDialogFragment.CustomDialogInterface.onClickListener
import com.garmetra.airbox.tools.dialogfragment.CustomDialogFragment.CustomDialogInterface.onDismissListener
import com.garmetra.airbox.tools.dialogfragment.CustomDialogFragment.CustomDialogInterface.onShowListener
import com.ns.greg.library.fancy_logger.FancyLogger
import com.ns.greg.library.fasthook.callback.RunCallback
import com.ns.greg.library.fasthook.exception.EasyException
import com.ns.greg.library.fasthook.functions.EasyRun0

import java.util.concurrent.LinkedBlockingQueue

import kotlin.text.Charsets

/**
 * Serves as the fragment's presenter and as the click, show and dismiss listener for the dialog it
 * opens, since it passes itself to DialogCreator.
 */
class HistoryV2FragmentPresenter(private val historyV2Fragment: HistoryV2Fragment, private val historyV2FragmentModel: HistoryV2FragmentModel): IHistoryV2Contract.IHistoryV2FragmentPresenter, onClickListener, onShowListener, onDismissListener {
    /**
     * Created lazily by createAirBoxRemoter and set to null by shutDownAirBoxRemoter. While it is
     * null, onLifeCallback drops every device callback, and the handlers below rely on it being
     * non-null after that check.
     */
    private var airBoxRemoter: AirBoxRemoter? = null

    /**
     * Set when the connect command is sent, since the device's answer can come before the command's
     * own callback; cleared when the command throws. Connect results (job 1) are ignored while this
     * is false.
     */
    private var doConnect = false

    // Dialog
    private var isDialogShowing = false

    /**
     * Set on each successful status reply. Cleared by job 2, by reconnect errors, on disconnect
     * and on shutdown. A login success starts command 5 only while it is false, so a repeated
     * login does not start a second polling chain.
     */
    private var isGettingStatus = false

    /**
     * Registers with the model on construction, so the model holds this presenter before any query
     * is made.
     */
    init { start() }

    fun start() {
        historyV2FragmentModel.presenter = this
    }

    /**
     * Can be called again after disconnect2Device, because the remoter is rebuilt when null.
     * Calling it while a remoter exists reuses that remoter and sends command 1 again.
     */
    override fun connect2Device() {
        getHistoryData()
        createAirBoxRemoter()

        if (airBoxRemoter != null) {
            // Command 1: connect
            doConnect = true
            airBoxRemoter!!.doCommandWithDelay(0, 1, false, object : RunCallback<EasyRun0<Boolean>> {
                override fun done(baseRun: EasyRun0<Boolean>?, e: EasyException?) {
                    if (e != null) {
                        doConnect = false
                    }
                }
            })
        }
    }

    private fun getHistoryData() {
        // dataSets is used as a flag here: when true, history is already loaded and no query is
        // made. Every custom reply also calls this, so a query is attempted again while the flag
        // stays false.
        if (!historyV2FragmentModel.dataSets) {
            historyV2FragmentModel.queryHistoryData()
        }
    }

    /**
     * Does nothing on a failed query. The next connect or custom reply queries again only if the
     * model's flag is still false.
     */
    override fun queryDataFailed() {

    }

    override fun disconnect2Device() {
        if (airBoxRemoter != null) {
            // Command 3: disconnect, now; then the remoter stops, so no status poll stays
            // scheduled while the page is paused. Both flags are cleared even if it failed.
            try {
                airBoxRemoter!!.doSpecificCommand(3, false)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            doConnect = false
            setIsGettingStatus(false)
            shutDownAirBoxRemoter()
        }
    }

    /**
     * Builds the remoter on an empty queue with four commands, each with its own receiver on the
     * model's lifeAPI and the shared device data set. Later code addresses commands only by number
     * through the remoter.
     */
    private fun createAirBoxRemoter() {
        if (airBoxRemoter == null) {
            airBoxRemoter = AirBoxRemoter(LinkedBlockingQueue())
            airBoxRemoter!!.addCommandWithUnLimited(ConnectCommand(AirBoxReceiver(historyV2FragmentModel.lifeAPI), historyV2FragmentModel.deviceDataSet))
            airBoxRemoter!!.addCommandWithUnLimited(LoginCommand(AirBoxReceiver(historyV2FragmentModel.lifeAPI), historyV2FragmentModel.deviceDataSet))
            airBoxRemoter!!.addCommandWithUnLimited(DisconnectCommand(AirBoxReceiver(historyV2FragmentModel.lifeAPI), historyV2FragmentModel.deviceDataSet))
            airBoxRemoter!!.addCommandWithUnLimited(GetDeviceStatusCommand(AirBoxReceiver(historyV2FragmentModel.lifeAPI), historyV2FragmentModel.deviceDataSet))
        }
    }

    private fun shutDownAirBoxRemoter() {
        if (airBoxRemoter != null) {
            // Shuts the remoter's executor down and drops the reference. Late callbacks then hit
            // the null check in onLifeCallback, and a later connect2Device builds a fresh remoter.
            airBoxRemoter!!.executorServiceShutDownNow()
            airBoxRemoter = null
            setIsGettingStatus(false)
        }
    }

    override fun drawView(historyDataSet: HistoryV2DataSet?) {
        historyV2Fragment.drawView(historyDataSet)
    }

    override fun getDeviceDataSet(): DeviceDataSet? {
        return historyV2FragmentModel.deviceDataSet
    }

    /**
     * Scans the whole database and copies strName from every entry whose mac equals the device ID
     * onto the data set. With several matches the last one wins; with none, the previous
     * deviceName is returned unchanged.
     */
    override fun getDeviceName(): String? {
        val lifeAPI: LifeService = historyV2FragmentModel.lifeAPI
        val deviceDataSet: DeviceDataSet = historyV2FragmentModel.deviceDataSet

        // Set device name
        for (data in lifeAPI.database) {
            if (data.mac == deviceDataSet.deviceID) {
                deviceDataSet.deviceName = data.strName // Set device name
            }
        }

        return deviceDataSet.deviceName
    }

    /**
     * Stops the remoter before opening the settings page on the same view pager, so no command
     * chain keeps running behind it. viewPager must be non-null here.
     */
    override fun onRightButtonClicked() {
        shutDownAirBoxRemoter()
        val viewPager: CustomViewPager = historyV2FragmentModel.viewPager!!
        val settingFragment: SettingFragment = SettingFragment.newInstance(historyV2FragmentModel.deviceDataSet, historyV2FragmentModel.lifeAPI, historyV2FragmentModel.viewPager!!)
        ChangePageHelper.addFragment(viewPager, settingFragment)
    }

    /**
     * Hides the waiting page, stops the remoter and goes back one page.
     */
    override fun onLeftButtonClicked() {
        historyV2Fragment.hideWaitingPage()
        shutDownAirBoxRemoter()
        ChangePageHelper.showPreviousFragment(historyV2FragmentModel.viewPager!!)
    }

    /**
     * Dispatches one device callback by job. Connect replies are handled only while doConnect is
     * set, job 2 ends the status flag, and login results go to the login handler. Custom results
     * first run the history query check and then go to the custom handler. Any other job value
     * does nothing.
     */
    override fun onLifeCallback(strDUID: String, nJob: Int, nCustomID: Int, bpData: ByteArray?, nDataSize: Int, nReturn: Int) {
        if (airBoxRemoter == null) {
            FancyLogger.e(javaClass.simpleName, "Remoter is null", 1)
            return
        }

        val dataSets: DeviceDataSet = historyV2FragmentModel.deviceDataSet
        val dataBaseData = dataSets.dataBaseData

        // Callbacks for other devices are logged and ignored (logged in: this page's device,
        // ignoring case, which must be among the favourites, as the commands connect; logged out:
        // the stored DUID).
        val ours = if (KeyStoreUtils.getInstance(AirBoxApplication.getAirBoxApplicationContext()).isLogin) {
            strDUID.equals(dataSets.deviceID, ignoreCase = true) &&
                historyV2FragmentModel.lifeAPI.getFavoriteData(dataSets.deviceID!!) != null
        } else dataBaseData != null && strDUID == dataBaseData.strDUID
        if (ours) {

            val lifeApi = historyV2FragmentModel.lifeAPI // get lifeAPI
            when(nJob) {
                LifeService.JOB_CONNECT -> {
                    if (doConnect) {
                        onReceivedConnectCallback(lifeApi, nReturn, dataSets)
                    }
                }
                2 -> {
                    // Only clears the status flag, so the next login success may start polling
                    // again.
                    setIsGettingStatus(false)
                }
                LifeService.JOB_LOGIN -> {
                    onReceivedLoginCallback(strDUID, lifeApi, nReturn, dataSets)
                }
                LifeService.JOB_CUSTOM -> {
                    getHistoryData()
                    onReceivedCustomCGICallback(strDUID, lifeApi, nReturn, nCustomID, dataSets, bpData, nDataSize)
                }
            }
        } else {
            FancyLogger.e(javaClass.simpleName, "Not our device", 1)
        }
    }

    private fun onReceivedConnectCallback(lifeApi: LifeService, nReturn: Int, data: DeviceDataSet) {
        // Both 0 and -21 count as a successful connect: the run time of command 1 is reset, then
        // command 2 runs at once. Any other result retries command 1 every 5000 until its executed
        // count passes 3, then shows the connection error.
        if(nReturn == 0 || nReturn == -21) {
            airBoxRemoter!!.setCommandExecutedTime(1, 0)
            airBoxRemoter!!.doCommandWithDelay(0, 2, false)
        } else {
            // Example: with the count at 3, another command 1 is still scheduled after 5000. Once
            // the remoter reports 4, the error dialog is shown and no further command 1 is
            // scheduled.
            if(airBoxRemoter!!.getCommandExecutedTime(1) > 3) {
                historyV2Fragment.showMessageDialog(AirBoxApplication.getAirBoxApplicationContext().getString(R.string.m_unable_connect))
            } else {
                airBoxRemoter!!.doCommandWithDelay(5000, 1, false)
            }
        }
    }

    private fun onReceivedLoginCallback(strDUID: String?, lifeApi: LifeService, nReturn: Int, data: DeviceDataSet) {
        when(nReturn) {
            0 -> {
                // Resetting command 2's count gives later logins a fresh retry budget. Command 5
                // starts at once unless polling is already running.
                airBoxRemoter!!.setCommandExecutedTime(2, 0)
                if (!isGettingStatus) {
                    airBoxRemoter!!.doCommandWithDelay(0, 5, false)
                }
            }
            -30 -> {
                // Removes command 2 from the remoter and asks for a new password. The dialog's
                // positive button adds a fresh LoginCommand and runs command 2 again.
                airBoxRemoter!!.removeSpecificCommand(2)
                showChangePasswordDialog()
            }
            else -> {
                // Other login failures restart from command 1 after 5000, and give up with the
                // error dialog once command 2 has run more than 3 times.
                if (airBoxRemoter!!.getCommandExecutedTime(2) > 3) {
                    historyV2Fragment.showMessageDialog(AirBoxApplication.getAirBoxApplicationContext().getString(R.string.m_unable_connect))
                } else {
                    airBoxRemoter!!.doCommandWithDelay(5000, 1, false)
                }
            }
        }
    }

    private fun showChangePasswordDialog() {
        if (historyV2Fragment.activity != null) {
            // isDialogShowing keeps a second -30 from stacking another dialog, and onDialogDismiss
            // clears it for this tag. Without an attached activity nothing is shown and the flag
            // stays false.
            if(!isDialogShowing) {
                isDialogShowing = true
                DialogCreator.CustomViewType(this,
                        R.string.m_ok, R.string.cancel,
                        R.layout.pm_change_password_dialog, "changePass", historyV2Fragment.parentFragmentManager)
            }
        }
    }

    /**
     * Result 0 with id 5 is a status reply: the first nDataSize bytes are read as UTF-8 JSON, and
     * the temperature is adjusted and shown. Command 5 is then scheduled again after 5000, even
     * when the temperature is missing or the view update throws, since the catch only skips the
     * update. Other ids with result 0 do nothing.
     */
    private fun onReceivedCustomCGICallback(strDUID: String?, lifeApi: LifeService, nReturn: Int, nCustomID: Int, data: DeviceDataSet, bpData: ByteArray?, nDataSize: Int) {
        when(nReturn) {
            0 -> {
                when(nCustomID) {
                    5 -> {
                        setIsGettingStatus(true)
                        val getStringData = String(bpData!!, 0, nDataSize, Charsets.UTF_8)
                        val deviceInfoData: DeviceInfoData? = GsonHelper.parserGarmetraJson(getStringData, DeviceInfoData::class.java)
                        try {
                            val temperature: String = deviceInfoData!!.statusData.temperature!!
                            deviceInfoData.statusData.temperature = PM25Helper.temperatureAdjusted(temperature)
                            historyV2Fragment.updateStatusViewFromDeviceInfoData(deviceInfoData, data.deviceName)
                        } catch (ignore: Exception) {
                
                        }
                        // Schedule command
                        airBoxRemoter!!.doCommandWithDelay(5000, 5, false)
                    }
                }
            }
            -20,
            -25,
            -24 -> {
                // Reconnect to the device
                setIsGettingStatus(false)
                // Goes back to command 1 without touching doConnect, so the connect reply is acted
                // on only if doConnect is still set.
                airBoxRemoter!!.doCommandWithDelay(0, 1, false)
            }
            else -> {
                // Request the status again
                airBoxRemoter!!.doCommandWithDelay(0, 5, false)
            }
        }
    }

    private fun setIsGettingStatus(enable: Boolean) {
        isGettingStatus = enable
    }

    /**
     * When the change-password dialog shows, the field starts masked with the eye-off icon. The
     * button toggles between masked and plain text by checking the current icon, then moves the
     * cursor to the end of any text, so typing continues there.
     */
    override fun onDialogShow(tag: String?, dialog: Dialog?) {
        when(tag) {
            "changePass" -> {

                val editText: EditText? = dialog!!.findViewById(R.id.dialog_change_password_text) as EditText
                editText!!.transformationMethod = PasswordTransformationMethod.getInstance()

                val myImageButton: MyImageButton? = dialog.findViewById(R.id.custom_dialog_show_pw_btn) as MyImageButton

                myImageButton!!.setImageResource(R.drawable.m2_visibilty_off)

                // Toggle password visibility
                myImageButton.setOnClickListener{
                    //Remember the cursor position
                    val cursorPos: Int

                    if(myImageButton.imageResource == R.drawable.m2_visibilty_off) {
                        myImageButton.setImageResource(R.drawable.m2_visibility)
                        editText.transformationMethod = HideReturnsTransformationMethod.getInstance()
                    }else {
                        myImageButton.setImageResource(R.drawable.m2_visibilty_off)
                        editText.transformationMethod = PasswordTransformationMethod.getInstance()
                    }

                    val stringEditText: String = editText.text.toString()
                    cursorPos = stringEditText.length

                    if(cursorPos != 0) {
                        editText.setSelection(cursorPos)
                    }
                }

            }
        }
    }

    /**
     * Positive on the password dialog keeps it open when the helper returns true for rejected
     * input, and cancels it otherwise. Negative cancels any dialog.
     */
    override fun onDialogButtonClick(tag: String?, dialog: Dialog?, which: Int) {
        when(which) {
            DialogInterface.BUTTON_POSITIVE -> {
                when(tag) {
                    "changePass" -> {
                        if (typeChangePassPositiveOnClicked(dialog!!)) {
                            return
                        }
                        dialog!!.cancel()
                    }
                }
            }
            DialogInterface.BUTTON_NEGATIVE -> dialog!!.cancel()
        }
    }

    /**
     * Returns true to keep the dialog open. Empty text shows the error view. Any other text hides
     * the error view, stores the password in the device's database entry, points the data set at
     * that entry and runs command 2 at once. If no entry is found for the device ID, nothing is
     * sent, but the dialog still closes.
     */
    private fun typeChangePassPositiveOnClicked(dialog: Dialog): Boolean {
        val dataSet: DeviceDataSet = historyV2FragmentModel.deviceDataSet
        val api: LifeService = historyV2FragmentModel.lifeAPI

        val changePassString = dialog.findViewById<EditText>(R.id.dialog_change_password_text).text.toString()

        if (!checkLegalEdiText(changePassString)) {
            dialog.findViewById<View>(R.id.dialog_change_password_error).visibility = View.VISIBLE
            return true
        }

        dialog.findViewById<View>(R.id.dialog_change_password_error).visibility = View.GONE
        val deviceID = dataSet.deviceID!!
        val tmpData = DataMakeHelper.getDatabaseData(api, deviceID)
        tmpData?.let {
            it.strPassword = changePassString
            api.update(tmpData)

            dataSet.dataBaseData = tmpData

            airBoxRemoter!!.addCommandWithUnLimited(LoginCommand(AirBoxReceiver(api), dataSet))
            airBoxRemoter!!.doCommandWithDelay(0, 2, false)
        }
        return false
    }

    // Password must not be empty
    private fun checkLegalEdiText(newPassword: String?): Boolean{
        // Whitespace-only text passes this check.
        return newPassword != null && newPassword.isNotEmpty()
    }

    /**
     * Clears the guard only for the change-password tag, so showChangePasswordDialog can open the
     * dialog again on the next -30.
     */
    override fun onDialogDismiss(tag: String?) {
        if(tag == "changePass") {
            isDialogShowing = false
        }
    }
}
