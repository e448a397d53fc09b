/*
 * Shows a device's air readings on a meter page and runs the device session that feeds them.
 * connect2Device builds an AirBoxRemoter holding four commands and starts command 1. Each service
 * result reaches onLifeCallback, which drops results for other devices and sends the rest, by job,
 * to a handler that schedules the next command number. A connect result leads to command 2, a
 * login result to command 5, and status results repeat command 5 every 5000 or restart at command
 * 1. A login result of -30 opens a change-password dialog; its OK button stores the new password
 * and runs a fresh login, while disconnect2Device and shutDownAirBoxRemoter stop the remoter.
 */
package com.garmetra.airbox.main.v2.device.meter

import android.app.Dialog
import android.content.DialogInterface
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import com.garmetra.airbox.R
import com.garmetra.airbox.AirBoxApplication
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.tools.keystore.cipher.KeyStoreUtils
import com.garmetra.airbox.main.v2.device.command.AirBoxReceiver
import com.garmetra.airbox.main.v2.device.command.AirBoxRemoter
import com.garmetra.airbox.main.v2.device.command.GarmetraCommand
import com.garmetra.airbox.main.v2.device.command.custom.ConnectCommand
import com.garmetra.airbox.main.v2.device.command.custom.DisconnectCommand
import com.garmetra.airbox.main.v2.device.command.custom.GetDeviceStatusCommand
import com.garmetra.airbox.main.v2.device.command.custom.LoginCommand
import com.garmetra.airbox.main.v2.device.data.DeviceInfoData
import com.garmetra.airbox.main.v2.device.setting.SettingFragment
import com.garmetra.airbox.main.v2.utils.ChangePageHelper
import com.garmetra.airbox.main.v2.utils.GsonHelper
import com.garmetra.airbox.main.v2.utils.PM25Helper
import com.garmetra.airbox.main.v2.widget.MyImageButton
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.tools.DialogCreator
import com.garmetra.airbox.tools.dialogfragment.CustomDialogFragment
import com.ns.greg.library.fancy_logger.FancyLogger
import java.util.concurrent.LinkedBlockingQueue

/**
 * Also listens to its own dialogs, so the change-password dialog's show, click and dismiss events
 * come back here and are told apart by the tag DIALOG_CHANGE_PASSWORD.
 */
class MeterFragmentPresenter(
    private val meterFragment: MeterFragment,
    private val meterFragmentModel: MeterFragmentModel
) : IMeterContract.IMeterPresenter,
    CustomDialogFragment.CustomDialogInterface.onShowListener,
    CustomDialogFragment.CustomDialogInterface.onClickListener,
    CustomDialogFragment.CustomDialogInterface.onDismissListener {

    /**
     * Null until connect2Device and again after shutDownAirBoxRemoter; onLifeCallback checks it
     * once, so the handlers it calls use it with !!.
     */
    private var airBoxRemoter: AirBoxRemoter? = null

    /**
     * Fills a fresh DeviceInfoData from the model's stored PM2.5, temperature and humidity, so the
     * page shows the last known values before the device answers; nothing is drawn when the data
     * set is null.
     */
    override fun initData() {
        // Init 默認值
        val deviceInfoData = DeviceInfoData()
        val dataSets = meterFragmentModel.dataSets
        if (dataSets != null) {
            deviceInfoData.statusData.pM25Value = dataSets.devicePM25
            deviceInfoData.statusData.temperature = dataSets.deviceTemperature.toString()
            deviceInfoData.statusData.moisture = dataSets.deviceHumidity
            meterFragment.updateStatusView(
                deviceInfoData,
                dataSets.deviceName,
                dataSets.theDeviceTime
            )
        }
    }

    override fun onLifeCallback(
        strDUID: String,
        nJob: Int,
        nCustomID: Int,
        bpData: ByteArray?,
        nDataSize: Int,
        nReturn: Int
    ) {
        val data = meterFragmentModel.dataSets
        // Callbacks for another device are dropped (logged in: this page's device, ignoring case,
        // which must be among the favourites, as the commands connect; logged out: the stored
        // DUID). So are callbacks that arrive after shutDownAirBoxRemoter has cleared the remoter,
        // which keeps late results from touching a page that was left.
        val ours = if (KeyStoreUtils.getInstance(AirBoxApplication.airBoxApplicationContext).isLogin) {
            // The logged-in test throws if the page's deviceID is null, and passes only when the
            // service still has a favourite entry for it.
            strDUID.equals(data.deviceID, ignoreCase = true) && meterFragmentModel.lifeAPI!!.getFavoriteData(data.deviceID!!) != null
        } else data.dataBaseData != null && strDUID == data.dataBaseData!!.strDUID
        if (!ours) {
            FancyLogger.e(TAG, "Not our device", 1)
            return
        }
        if (airBoxRemoter == null) {
            FancyLogger.e(TAG, "Remoter is null", 1)
            return
        }

        // Non-null is assumed here; the same service instance is handed to every handler.
        val lifeAPI = meterFragmentModel.lifeAPI!!
        // Jobs other than connect, login and custom results are ignored.
        when (nJob) {
            LifeService.JOB_CONNECT -> onReceivedConnectCallback(lifeAPI, nReturn, data)
            LifeService.JOB_LOGIN -> onReceivedLoginCallback(
                strDUID,
                lifeAPI,
                nReturn,
                data
            )
            LifeService.JOB_CUSTOM -> onReceivedCustomCGICallback(
                strDUID, lifeAPI, nReturn, nCustomID, data, bpData, nDataSize
            )
            else -> {}
        }
    }

    /**
     * Results 0 and -21 both count as connected: the counter for command 1 is reset and command 2
     * runs at once. Any other result retries command 1 every 5000 until getCommandExecutedTime(1)
     * passes 3, and then only the error dialog is shown.
     */
    private fun onReceivedConnectCallback(service: LifeService, nReturn: Int, deviceDataSet: DeviceDataSet) {
        if (nReturn == 0 || nReturn == -21) {
            airBoxRemoter!!.setCommandExecutedTime(1, 0)
            airBoxRemoter!!.doCommandWithDelay(0, 2, false)
        } else {
            if (airBoxRemoter!!.getCommandExecutedTime(1) > 3) {
                // 表示連不上 顯示提示訊息
                meterFragment.showMessageDialog(meterFragment.getString(R.string.m_unable_connect))
            } else {
                airBoxRemoter!!.doCommandWithDelay(5000, 1, false)
            }
        }
    }

    /**
     * On -30 the stored login command 2 is removed before the dialog opens, so no retry runs
     * meanwhile. A detached fragment returns first and leaves command 2 in place. On 0, command
     * 2's counter is cleared and status polling with command 5 starts at once.
     */
    private fun onReceivedLoginCallback(
        strDUID: String, service: LifeService, nReturn: Int, deviceDataSet: DeviceDataSet
    ) {
        if (nReturn == -30) {
            if (meterFragment.activity == null) {
                return
            }

            airBoxRemoter!!.removeSpecificCommand(2)
            showChangePasswordDialog()
        } else if (nReturn == 0) {
            airBoxRemoter!!.setCommandExecutedTime(2, 0)
            // 成功就執行資料update
            airBoxRemoter!!.doCommandWithDelay(0, 5, false)
        } else {
            // A failed login restarts from command 1, not command 2. Retries stop once
            // command 2 has run more than 3 times.
            if (airBoxRemoter!!.getCommandExecutedTime(2) > 3) {
                // 表示連不上 顯示提示訊息
                meterFragment.showMessageDialog(meterFragment.getString(R.string.m_unable_connect))
            } else {
                airBoxRemoter!!.doCommandWithDelay(5000, 1, false)
            }
        }
    }

    /**
     * Opens an OK/Cancel dialog built from the change-password layout and tagged so that
     * onDialogShow and onDialogButtonClick can recognise it. Nothing opens while the fragment has
     * no activity.
     */
    private fun showChangePasswordDialog() {
        if (meterFragment.activity == null) {
            return
        }
        DialogCreator.CustomViewType(
            this,
            R.string.m_ok,
            R.string.cancel,
            R.layout.pm_change_password_dialog,
            DIALOG_CHANGE_PASSWORD,
            meterFragment.parentFragmentManager
        )
    }

    /**
     * A result of 0 with custom ID 5 is a status reply and schedules the next poll. A result of 0
     * with any other ID ends the chain. Results -20, -25 and -24 restart from command 1 at once,
     * and any other result repeats command 5 at once.
     */
    private fun onReceivedCustomCGICallback(
        strDUID: String,
        service: LifeService,
        nReturn: Int,
        nCustomID: Int,
        deviceDataSet: DeviceDataSet,
        bpData: ByteArray?,
        nDataSize: Int
    ) {
        when (nReturn) {
            0 -> {
                when (nCustomID) {
                    0 -> {}
                    5 -> {
                        // 解析詳細資料
                        val dataJson = String(bpData!!, 0, nDataSize)
                        val pM25InfoData = GsonHelper.parserGarmetraJson(dataJson, DeviceInfoData::class.java)
                        // A null parse result or null temperature throws inside this block and is
                        // swallowed, so only this UI update is skipped.
                        try {
                            val temperature = pM25InfoData!!.statusData.temperature
                            pM25InfoData.statusData.temperature = PM25Helper.temperatureAdjusted(temperature!!)
                            // 更新至meterFragment UI
                            meterFragment.updateStatusView(pM25InfoData, deviceDataSet.deviceName)
                        } catch (e: Exception) {
                        }
                        // Runs whether or not the update succeeded, so the status poll keeps going
                        // every 5000.
                        airBoxRemoter!!.doCommandWithDelay(5000, 5, false)
                    }
                    else -> {}
                }
            }
            -20, -25, -24 -> {
                airBoxRemoter!!.doCommandWithDelay(
                    0, 1, false
                )
            }
            else ->
                airBoxRemoter!!.doCommandWithDelay(
                    0, 5, false
                )
        }
    }

    /**
     * The remoter is stopped before the settings page is added, so no status poll or retry keeps
     * running behind it. The settings page gets the same data set, service and pager.
     */
    override fun onRightButtonClicked() {
        shutDownAirBoxRemoter()
        val viewPager = meterFragmentModel.viewPager!!
        val fragment = SettingFragment.newInstance(
            meterFragmentModel.dataSets,
            meterFragmentModel.lifeAPI,
            meterFragmentModel.viewPager
        )
        ChangePageHelper.addFragment(viewPager, fragment)
    }

    override fun onLeftButtonClicked() {
        val viewPager = meterFragmentModel.viewPager
        ChangePageHelper.showPreviousFragment(viewPager!!)
    }

    override fun getDeviceName(): String? {
        return meterFragmentModel.dataSets.deviceName
    }

    /**
     * Reuses a remoter that already exists; command 1 runs with no delay.
     */
    override fun connect2Device() {
        createAirBoxRemoter()
        airBoxRemoter?.doCommandWithDelay(0, 1, false)
    }

    /**
     * Builds the queue and commands only once per remoter. All four commands share the model's
     * data set, and each gets its own AirBoxReceiver over the same service. The first call throws
     * when the model has no service.
     */
    private fun createAirBoxRemoter() {
        if (airBoxRemoter == null) {
            val blockingQueue = LinkedBlockingQueue<GarmetraCommand<*>>()
            airBoxRemoter = AirBoxRemoter(blockingQueue)
            airBoxRemoter!!.addCommandWithUnLimited(ConnectCommand(AirBoxReceiver(meterFragmentModel.lifeAPI!!), meterFragmentModel.dataSets))
            airBoxRemoter!!.addCommandWithUnLimited(LoginCommand(AirBoxReceiver(meterFragmentModel.lifeAPI), meterFragmentModel.dataSets))
            airBoxRemoter!!.addCommandWithUnLimited(DisconnectCommand(AirBoxReceiver(meterFragmentModel.lifeAPI), meterFragmentModel.dataSets))
            airBoxRemoter!!.addCommandWithUnLimited(GetDeviceStatusCommand(AirBoxReceiver(meterFragmentModel.lifeAPI), meterFragmentModel.dataSets))
        }
    }

    override fun disconnect2Device() {
        // Disconnects now and stops the remoter, so no status poll stays scheduled while the page
        // is paused; connect2Device builds a new one.
        try {
            // Any exception is only printed, so the shutdown below still runs.
            airBoxRemoter?.doSpecificCommand(3, false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        shutDownAirBoxRemoter()
    }

    /**
     * Calling it again while the remoter is null does nothing.
     */
    override fun shutDownAirBoxRemoter() {
        if (airBoxRemoter != null) {
            airBoxRemoter!!.executorServiceShutDownNow()
            airBoxRemoter = null
        }
    }

    /**
     * The password field starts masked with the "off" icon. Each tap on the button swaps icon and
     * masking together, so the icon always shows the current mode. The cursor is then moved to the
     * end of any typed text; an empty field is left alone.
     */
    override fun onDialogShow(tag: String?, dialog: Dialog?) {
        when (tag) {
            DIALOG_CHANGE_PASSWORD -> {
                val etPassword = dialog!!.findViewById<EditText>(R.id.dialog_change_password_text)
                etPassword.transformationMethod = PasswordTransformationMethod.getInstance()
                val imgBtn = dialog.findViewById<View>(R.id.custom_dialog_show_pw_btn) as MyImageButton
                imgBtn.setImageResource(R.drawable.pm_input_btn_off)
                imgBtn.setOnClickListener(View.OnClickListener {
                    if (imgBtn.imageResource == R.drawable.pm_input_btn_off) {
                        imgBtn.setImageResource(R.drawable.pm_input_btn_on)
                        etPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
                    } else {
                        imgBtn.setImageResource(R.drawable.pm_input_btn_off)
                        etPassword.transformationMethod = PasswordTransformationMethod.getInstance()
                    }
                    val text: String = etPassword.text.toString()
                    val length = text.length
                    if (length != 0) {
                        etPassword.setSelection(text.length)
                    }
                })
            }
            else -> {
            }
        }
    }

    /**
     * For the change-password tag, OK cancels the dialog only when the new password is accepted; a
     * rejected entry keeps it open with its error shown. Cancel closes any dialog.
     */
    override fun onDialogButtonClick(tag: String?, dialog: Dialog?, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                when (tag) {
                    DIALOG_CHANGE_PASSWORD -> {
                        if (typeChangePassPositiveOnClicked(dialog)) {
                            return
                        }
                        dialog!!.cancel()
                    }
                    else -> {
                    }
                }
            }
            DialogInterface.BUTTON_NEGATIVE -> dialog!!.cancel()
            else -> {
            }
        }
    }

    /**
     * Returns true when the input is rejected, telling the caller to keep the dialog open. An
     * accepted password hides the error and is written into the stored device record, which is
     * saved through the service. A new LoginCommand is appended and command 2 runs at once. It
     * throws if the data set has no stored record.
     */
    private fun typeChangePassPositiveOnClicked(dialog: Dialog?): Boolean {
        val deviceInfoData = meterFragmentModel.dataSets
        val lifeAPI = meterFragmentModel.lifeAPI!!
        val newPassword = dialog!!.findViewById<EditText>(R.id.dialog_change_password_text).text.toString()
        if (!checkLegalEdiText(newPassword)) {
            dialog.findViewById<View>(R.id.dialog_change_password_error).visibility = View.VISIBLE
            return true
        } else {
            dialog.findViewById<View>(R.id.dialog_change_password_error).visibility = View.GONE
        }

        val dataBaseData = deviceInfoData.dataBaseData!!
        dataBaseData.strPassword = newPassword
        lifeAPI.update(dataBaseData)
        airBoxRemoter!!.addCommandWithUnLimited(LoginCommand(AirBoxReceiver(lifeAPI), deviceInfoData))
        airBoxRemoter!!.doCommandWithDelay(0, 2, false)
        return false
    }

    /**
     * Rejects only null or empty text; a password of spaces passes.
     */
    private fun checkLegalEdiText(newPassword: String?): Boolean {
        return !(newPassword == null || newPassword.isEmpty())
    }

    override fun onDialogDismiss(tag: String?) {}

    companion object {
        private const val TAG = "MeterPresenter"

        /**
         * The same tag is used when the dialog is created and in the show and click handlers;
         * changing one without the others breaks the matching.
         */
        private const val DIALOG_CHANGE_PASSWORD = "changePass"
    }
}
