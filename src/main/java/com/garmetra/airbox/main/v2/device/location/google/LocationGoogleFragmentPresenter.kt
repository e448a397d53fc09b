/*
 * Lets the user pick a position on a Google map, sends it to a device as that device's location,
 * and then saves it in the service's device records. The presenter sits between the fragment and
 * the model. It reads the picked position and settings from the model and drives the fragment's
 * marker, waiting page and dialogs. For TSC devices the model sends the position itself. For other
 * devices the presenter builds an AirBoxRemoter command queue, runs the connect and login steps
 * the first time, and then queues and runs set-location command 7. Replies arrive through
 * onLifeCallback, which drops replies from other devices and routes the rest by job to handlers
 * that retry, advance or finish the sequence. The remoter is the shared state: it lives from the
 * first non-TSC send until the left button shuts it down.
 */
package com.garmetra.airbox.main.v2.device.location.google

import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.device.command.AirBoxReceiver
import com.garmetra.airbox.main.v2.device.command.AirBoxRemoter
import com.garmetra.airbox.main.v2.device.command.GarmetraCommand
import com.garmetra.airbox.main.v2.device.command.custom.ConnectCommand
import com.garmetra.airbox.main.v2.device.command.custom.GetSettingsCommand
import com.garmetra.airbox.main.v2.device.command.custom.SetLocationCommand
import com.garmetra.airbox.main.v2.utils.ChangePageHelper
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.tools.DialogCreator
import com.garmetra.airbox.tools.LocationHelper
import com.garmetra.airbox.tools.MyLog
import com.garmetra.airbox.tools.keystore.cipher.KeyStoreUtils
import com.google.android.gms.maps.model.LatLng
import com.ns.greg.library.fancy_logger.FancyLogger

import java.util.concurrent.LinkedBlockingQueue

class LocationGoogleFragmentPresenter(
    private val locationGoogleFragment: LocationGoogleFragment,
    private val locationGoogleFragmentModel: LocationGoogleFragmentModel
) : ILocationGoogleContract.ILocationFragmentPresenter {
    /**
     * Created on the first non-TSC send and set back to null by shutDownExecutorService; the reply
     * handlers use it with !!, so onLifeCallback checks it first.
     */
    private var airBoxRemoter: AirBoxRemoter? = null

    /**
     * Hands this presenter to the model at construction; start() is called after that, and its
     * body is empty.
     */
    init {
        locationGoogleFragmentModel.setPresenter(this)
        start()
    }

    fun start() {
    }


    /**
     * Redraws the marker from the model's stored position; the model's deviceDataSet must already
     * be set, or the !! throws.
     */
    override fun getCurrentLocation() {
        locationGoogleFragment.updateMarker(
            locationGoogleFragmentModel.dataSets,
            locationGoogleFragmentModel.deviceDataSet!!.deviceName
        )
    }

    override fun onRightButtonClicked(position: LatLng) {
        MyLog.e("123", "start loation position=$position")
        // The picked position goes into the model first, because sendLocationConfig reads it back
        // from the model's dataSets rather than from this argument.
        locationGoogleFragmentModel.updateDataSet(position)
        locationGoogleFragment.showWaitingPage(locationGoogleFragment.getString(R.string.m_waitting))

        if (locationGoogleFragmentModel.isTSCDevice) {
            locationGoogleFragmentModel.sendLocationConfigTSC()
        } else {
            // Reuses an existing remoter, so a second press keeps the connect and settings
            // commands already registered.
            createAirBoxRemoter()

            // After a login has succeeded once, the location is sent directly; otherwise command 1
            // starts the chain whose successful login reply calls sendLocationConfig from
            // onReceivedLoginCallback.
            when (locationGoogleFragmentModel.isLoginOnce) {
                true -> {
                    sendLocationConfig()
                }

                false -> {
                    // 1: login command
                    airBoxRemoter!!.doCommandWithDelay(
                        0L,
                        1,
                        false
                    )
                    locationGoogleFragment.showWaitingPage(
                        locationGoogleFragment.getString(
                            R.string.m_waitting
                        )
                    )
                }
            }
        }
    }

    /**
     * Builds the remoter only once, on a fresh queue, and registers the connect and get-settings
     * commands with it; each command gets its own AirBoxReceiver over the model's lifeAPI, which
     * must be non-null.
     */
    private fun createAirBoxRemoter() {
        if (airBoxRemoter == null) {
            val queue = LinkedBlockingQueue<GarmetraCommand<*>>()
            airBoxRemoter = AirBoxRemoter(queue)
            this.airBoxRemoter!!.addCommandWithUnLimited(
                ConnectCommand(
                    AirBoxReceiver(locationGoogleFragmentModel.lifeAPI!!),
                    locationGoogleFragmentModel.deviceDataSet
                )
            )
            this.airBoxRemoter!!.addCommandWithUnLimited(
                GetSettingsCommand(
                    AirBoxReceiver(locationGoogleFragmentModel.lifeAPI!!),
                    locationGoogleFragmentModel.deviceDataSet
                )
            )
        }
    }

    /**
     * Going back hides the waiting page, stops the remoter for non-TSC devices and moves the pager
     * to the previous page.
     */
    override fun onLeftButtonClicked() {
        locationGoogleFragment.hideWaitingPage()
        if (!locationGoogleFragmentModel.isTSCDevice) {
            shutDownExecutorService()
        }
        ChangePageHelper.showPreviousFragment(locationGoogleFragmentModel.viewPager!!)
    }

    /**
     * Stops the remoter's executor right away and drops the remoter.
     */
    private fun shutDownExecutorService() {
        // Does nothing when no remoter was created, for example when going back before any send.
        if (airBoxRemoter != null) {
            airBoxRemoter!!.executorServiceShutDownNow()
            airBoxRemoter = null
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
        // Replies to commands of an earlier page (e.g. the settings page's login) arrive before
        // this page sent any; they are ignored, as the other device pages do.
        if (airBoxRemoter == null) {
            FancyLogger.e("LocationFragmentPresenter", "Remoter is null", 1)
            return
        }
        // The identity check depends on the login state. When logged out, the reply's DUID must
        // equal, case-sensitively, the DUID of the device's database record. When logged in, it
        // must equal deviceID ignoring case, and the device must be among the service's favorites.
        val dataSet: DeviceDataSet = locationGoogleFragmentModel.deviceDataSet!!
        //Not login
        if (!KeyStoreUtils.getInstance(locationGoogleFragment.requireContext()).isLogin) {
            // When logged out, a device with no database record can't be matched, so every reply
            // is dropped.
            if (dataSet.dataBaseData == null) {
                FancyLogger.e(
                    "LocationFragmentPresenter",
                    "Not our device",
                    1
                )
                return
            }

            if (strDUID != dataSet.dataBaseData!!.strDUID) {
                FancyLogger.e(
                    "LocationFragmentPresenter",
                    "Not our device",
                    1
                )
                return
            }
        } else {  //login
            if (!strDUID.equals(dataSet.deviceID, ignoreCase = true) ||
                locationGoogleFragmentModel.lifeAPI!!.getFavoriteData(dataSet.deviceID!!) == null) {
                FancyLogger.e(
                    "LocationFragmentPresenter",
                    "Not our device",
                    1
                )
                return
            }
        }

        val service = locationGoogleFragmentModel.lifeAPI!!
        // Job 1 answers the connect command, job 10 the login and job 11 a custom command; other
        // jobs are ignored. A failed job 10 or 11 comes with no data.
        when (nJob) {
            LifeService.JOB_CONNECT -> onReceivedConnectCallback(service, nReturn, dataSet)

            LifeService.JOB_LOGIN -> onReceivedLoginCallback(
                service,
                nReturn,
                dataSet,
                bpData,
                nDataSize
            )

            LifeService.JOB_CUSTOM -> onReceivedCustomCGICallback(
                service,
                nReturn,
                nCustomID,
                dataSet,
                bpData,
                nDataSize
            )
        }
    }

    /**
     * Stores the fuzzy flag in the model; sendLocationConfig treats only the value 1 as enabled.
     */
    override fun setFuzzyEnabled(enabled: Int) {
        locationGoogleFragmentModel.setFuzzyEnabled(enabled)
    }

    override fun hideWaitingPage() {
        locationGoogleFragment.hideWaitingPage()
    }

    /**
     * The three dialog helpers differ only in their message: a fixed success text, the given msg,
     * or the no-internet text, each under the set-location title.
     */
    override fun showSetLocationSuccess() {
        DialogCreator.MessageType(
            locationGoogleFragment,
            R.string.dialog_set_device_location_title,
            R.string.dialog_message_set_location_done,
            R.string.m_ok,
            locationGoogleFragment.parentFragmentManager
        )
    }

    override fun showSetLocationFail(msg: String?) {
        DialogCreator.MessageType(
            locationGoogleFragment,
            R.string.dialog_set_device_location_title,
            msg,
            R.string.m_ok,
            locationGoogleFragment.parentFragmentManager
        )
    }

    override fun showNoInternet() {
        DialogCreator.MessageType(
            locationGoogleFragment,
            R.string.dialog_set_device_location_title,
            R.string.m_no_internet,
            R.string.m_ok,
            locationGoogleFragment.parentFragmentManager
        )
    }

    private fun onReceivedConnectCallback(
        lifeApi: LifeService,
        nReturn: Int,
        data: DeviceDataSet
    ) {
        // Returns 0 and -21 both count as connected and run command 4 at once; any other result
        // retries the connect (command 1) after 5 seconds.
        if (nReturn == 0 || nReturn == -21) {
            // The ?. calls skip the step if the remoter has been set to null in the meantime.
            airBoxRemoter?.doCommandWithDelay(0L, 4, false)
        } else {
            airBoxRemoter?.doCommandWithDelay(
                5000L, 1,
                false
            )
        }
    }

    private fun onReceivedLoginCallback(
        lifeApi: LifeService,
        nReturn: Int,
        data: DeviceDataSet,
        bpData: ByteArray?,
        nDataSize: Int
    ) {
        // Only return 0 counts as logged in. The flag is kept in the model so later presses go
        // straight to sendLocationConfig; any other return restarts from command 1 after 5000 ms.
        when (nReturn) {
            0 -> {
                locationGoogleFragmentModel.setLoginOnce()
                sendLocationConfig()
            }

            else -> airBoxRemoter!!.doCommandWithDelay(
                5000L, 1,
                false
            )
        }
    }

    private fun onReceivedCustomCGICallback(
        lifeApi: LifeService,
        nReturn: Int,
        nCustomID: Int,
        data: DeviceDataSet,
        bpData: ByteArray?,
        nDataSize: Int
    ) {
        // Success for command 7 removes it from the remoter so that the next send builds a new
        // one, writes the sent position into the service records and tells the fragment. Success
        // for any other ID is ignored.
        if (nReturn == 0) {
            when (nCustomID) {
                // 7: set-location command
                7 -> {
                    airBoxRemoter!!.removeSpecificCommand(nCustomID)
                    updateDataBase(data, lifeApi, locationGoogleFragmentModel.dataSets!!)
                    locationGoogleFragment.locationUpdated()
                }
            }
        } else if (nReturn == -20 ||
            nReturn == -25 ||
            nReturn == -24
        ) {
            // Returns -20, -24 and -25 restart from command 1 at once, but only while the failing
            // command is still queued. Command 7 stays queued, so the next successful login makes
            // sendLocationConfig run it again.
            if (airBoxRemoter!!.containsCommand(nCustomID)) {
                airBoxRemoter!!.doCommandWithDelay(
                    0L, 1,
                    false
                )
            }
        } else {
            when (nCustomID) {
                7 -> {
                    // Any other failure of command 7 retries it at once while its executed count
                    // is below 4. For example, counts 0 to 3 retry; at 4 the command is dropped
                    // and the setup-failed dialog is shown.
                    if (airBoxRemoter!!.getCommandExecutedTime(nCustomID) < 4) {
                        airBoxRemoter!!.doCommandWithDelay(
                            0L,
                            nCustomID,
                            false
                        )
                    } else {
                        airBoxRemoter!!.removeSpecificCommand(nCustomID)
                        locationGoogleFragment.showMessageDialog(
                            locationGoogleFragment.getString(R.string.m_setup_failed)
                        )
                    }
                }
            }
        }
    }

    private fun sendLocationConfig() {
        // A set-location command still queued (a second login's answer, or a retry after a lost
        // session) is sent again as it is: the model holds its place, and a new one would not be sent.
        if (airBoxRemoter!!.containsCommand(7)) {
            airBoxRemoter!!.doCommandWithDelay(0L, 7, false)
            return
        }
        // Fuzzing applies only when the model's flag is exactly 1; any other value sends the
        // picked position unchanged.
        val enableFuzzy = locationGoogleFragmentModel.fuzzyEnabled == 1

        val latitude =
            LocationHelper.fuzzy(locationGoogleFragmentModel.dataSets!!.latitude, enableFuzzy)
        val longitude =
            LocationHelper.fuzzy(locationGoogleFragmentModel.dataSets!!.longitude, enableFuzzy)

        // The model's position is replaced by the values actually sent, so updateDataBase later
        // stores the fuzzed position, not the picked one.
        locationGoogleFragmentModel.updateDataSet(LatLng(latitude.toDouble(), longitude.toDouble()))

        // Registering the command under ID 7 is what containsCommand(7) above and the retry and
        // removal steps in onReceivedCustomCGICallback look up.
        airBoxRemoter!!.addCommandWithUnLimited(
            SetLocationCommand(
                AirBoxReceiver(locationGoogleFragmentModel.lifeAPI!!),
                locationGoogleFragmentModel.deviceDataSet,
                latitude,
                longitude,
                locationGoogleFragmentModel.fuzzyEnabled
            )
        )
        airBoxRemoter!!.doCommandWithDelay(
            0L,
            7, false
        )
        locationGoogleFragment.showWaitingPage(locationGoogleFragment.getString(R.string.m_waitting))
    }

    /**
     * Writes the new position as strings into the first service database entry whose DUID equals
     * deviceID or whose MAC matches, saves it through update and hides the waiting page. If no
     * entry matches, nothing is saved and the waiting page stays shown.
     */
    private fun updateDataBase(
        deviceDataSet: DeviceDataSet,
        lifeService: LifeService,
        newLatlng: LatLng
    ) {
        for (data in lifeService.database) {
            if (data.strDUID == deviceDataSet.deviceID || data.mac == deviceDataSet.mac) {
                data.strLatitude = newLatlng.latitude.toString()
                data.strLongitude = newLatlng.longitude.toString()
                lifeService.update(data)
                locationGoogleFragment.hideWaitingPage()
                break
            }
        }
    }

}
