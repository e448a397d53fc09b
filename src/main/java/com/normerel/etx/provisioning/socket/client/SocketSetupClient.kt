/*
 * Drives a device setup session over a socket: the public methods only record a pending task with
 * its JSON command in setupDevice.task, and one worker thread started by connect polls that task
 * about every 100 ms and runs the matching step. Each step sends the payload through
 * getPoviHelper(), parses the reply, reports to the listener, and then either returns to IDLE or
 * queues a follow-up task, so validation, AP scanning and provisioning each take two or more round
 * trips. Key derivation signs the nonce stored by the description step, so description must come
 * first. Two atomic flags are shared by the worker, the connecting thread and callers, so that a
 * disconnect is carried out and reported once.
 */
package com.normerel.etx.provisioning.socket.client

import com.normerel.etx.EtxLogger
import com.normerel.etx.provisioning.enums.CommandResult
import com.normerel.etx.provisioning.enums.ProvisioningState
import com.normerel.etx.provisioning.enums.ProvisioningStatus
import com.normerel.etx.provisioning.interfacies.BaseSetupClient
import com.normerel.etx.provisioning.interfacies.SocketDeviceSetup
import com.normerel.etx.provisioning.interfacies.SocketDeviceSetupListener
import com.normerel.etx.provisioning.socket.SocketSetupDevice
import com.normerel.etx.provisioning.socket.commands.CloseApModeCommand
import com.normerel.etx.provisioning.socket.commands.GetDescriptionCommand
import com.normerel.etx.provisioning.socket.commands.GetProvisioningStatusCommand
import com.normerel.etx.provisioning.socket.commands.GetSiteSurveyListCommand
import com.normerel.etx.provisioning.socket.commands.GetValidationCommand
import com.normerel.etx.provisioning.socket.commands.SetValidationCommand
import com.normerel.etx.provisioning.socket.commands.SetWifiCommand
import com.normerel.etx.provisioning.socket.commands.SiteSurveyCommand
import com.normerel.etx.provisioning.socket.internal.SetupTask
import com.normerel.etx.provisioning.socket.internal.TaskWrapper
import com.normerel.etx.provisioning.socket.internal.TsIotJsonParser
import com.normerel.socket.ConnectionState

import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds one session at a time: connect resets the flags and the task but reuses the same
 * setupDevice instance.
 */
class SocketSetupClient : BaseSetupClient<SocketSetupDevice>(), SocketDeviceSetup {

    /**
     * True from connect until the first disconnectImp clears it. That compare-and-set is what
     * makes the DISCONNECTED callback fire once, and the connecting thread checks it to drop a
     * connection that finished after a disconnect.
     */
    private lateinit var atomicLocker: AtomicBoolean
    /**
     * True while the helper's connection is open. It is the worker loop's condition, and
     * disconnect uses it to choose between queuing DISCONNECT and tearing down directly.
     */
    internal lateinit var atomicConnected: AtomicBoolean

    /**
     * The ConnectImp thread. disconnectImp interrupts it when no connection is up, which releases
     * its join on the connecting thread.
     */
    private lateinit var workThread: Thread

    internal lateinit var ip: String
    internal var port = 0
    /**
     * Callbacks arrive on the worker thread, except the connection-state ones, which can come from
     * the inner connecting thread or from the caller of disconnect.
     */
    internal var listener: SocketDeviceSetupListener? = null

    // When the device accepted the Wi-Fi settings; its progress is followed for provisioningTimeout.
    private var provisioningStart = 0L

    /**
     * Created once per client and reused across connects. initDevice clears its identity and
     * result fields at the start of each session, while reason is left as it was.
     */
    override val setupDevice: SocketSetupDevice by lazy {
        SocketSetupDevice()
    }

    /**
     * Stores the target and listener, then resets both flags and sets the task to IDLE before
     * starting the worker, so a disconnect issued right after this call already finds initialized
     * flags.
     */
    override fun connect(ip: String, port: Int, listener: SocketDeviceSetupListener) {
        this.ip = ip
        this.port = port
        this.listener = listener
        atomicLocker = AtomicBoolean(true)
        atomicConnected = AtomicBoolean(false)
        setupDevice.task = TaskWrapper(SetupTask.IDLE)
        workThread = ConnectImp().apply { start() }
    }

    /**
     * Like the other request methods, this only replaces the pending task. The network work
     * happens on the worker's next pass, and the result comes through the listener.
     */
    override fun getDescription() {
        setupDevice.task = TaskWrapper(SetupTask.GET_DESCRIPTION, GetDescriptionCommand().json())
    }

    /**
     * Sends our nonce together with a signature over the device's nonce as stored by
     * getDescriptionImp. When setupDevice.nonce is null, an empty byte array is turned into the
     * string that gets signed.
     */
    override fun keyDerivation() {
        val nonce = getPoviHelper().getNonceHex().data
        val sign = getPoviHelper().getSignatureHex(String(setupDevice.nonce ?: byteArrayOf())).data
        setupDevice.task = TaskWrapper(SetupTask.SET_VALIDATE, SetValidationCommand(nonce, sign).json())
    }

    override fun scanApList() {
        setupDevice.task = TaskWrapper(SetupTask.SCAN_AP_LIST, SiteSurveyCommand().json())
    }

    override fun startProvisioning(ssid: String, password: String, security: Int) {
        setupDevice.task = TaskWrapper(SetupTask.START_PROVISIONING, SetWifiCommand(ssid, password, security).json())
    }

    /**
     * Carries no payload: the step only reports the reason saved by the last provisioning status
     * reply.
     */
    override fun getProvisioningFailedReason() {
        setupDevice.task = TaskWrapper(SetupTask.GET_PROVISIONING_FAILED_REASON)
    }

    override fun closeApMode() {
        setupDevice.task = TaskWrapper(SetupTask.CLOSE_AP_MODE, CloseApModeCommand().json())
    }

    /**
     * Before any connect there are no flags and nothing to close. While connected, the teardown is
     * queued so the worker runs it between steps, and next keeps it from being overwritten.
     * Otherwise, for example while still connecting, disconnectImp runs on the calling thread.
     */
    override fun disconnect() {
        if (!::atomicLocker.isInitialized) return
        if (atomicConnected.get()) setupDevice.task = TaskWrapper(SetupTask.DISCONNECT) else disconnectImp()
    }

    /**
     * Clears what the previous session learned so a new session cannot sign or report with stale
     * values. reason and task are not touched here.
     */
    internal fun initDevice() {
        setupDevice.id = null
        setupDevice.certificate = null
        setupDevice.nonce = null
        setupDevice.signature = null

        setupDevice.apInfo = null
        setupDevice.provisioningInfo = null
    }

    /**
     * Runs the whole session: connect on a helper thread, then the polling loop until
     * atomicConnected is cleared.
     */
    inner class ConnectImp : Thread() {
        override fun run() {
            initDevice()
            // Connecting happens on its own thread so that an interrupt from disconnectImp can end
            // the join below while connect is still blocked.
            val thread = object : Thread() {
                override fun run() {
                    val connected =
                        getPoviHelper().connect(ip, port) == ProvisioningStatus.SUCCESS
                    // Set before the locker check so that, if a disconnect raced in, the
                    // compare-and-set below can undo it.
                    atomicConnected.set(connected)
                    // A disconnect already happened while connecting. The late connection is
                    // closed quietly, since DISCONNECTED has already been reported.
                    if (!atomicLocker.get()) {
                        if (atomicConnected.compareAndSet(true, false)) getPoviHelper().disconnect()
                        return
                    }
                    listener?.onConnectionStateChanged(if (connected) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED)
                }
            }
            thread.start()
            // An interrupt only ends the wait. The inner thread still finishes its connect and
            // cleans up by itself.
            try { thread.join() } catch (_: InterruptedException) {}

            if (atomicConnected.get())
                EtxLogger.log(TAG, message = "connection is opened.")
            // Poll the pending task until the connection goes down
            while (atomicConnected.get()) {
                try {
                    processRequest()
                    // The sleep sets the polling rate, and with it the gap between status queries
                    // while provisioning reports CHECKING.
                    Thread.sleep(100)
                } catch (e: Exception) {
                    continue
                }
            }
            EtxLogger.log(TAG, message = "connection is closed...")
        }
    }

    /**
     * Runs at most one step per pass, and IDLE or any unlisted task does nothing. A task stays
     * pending until its step calls next or setIdle, which is how GET_PROVISIONING_RESULT repeats.
     */
    internal fun processRequest() {
        when (setupDevice.task.task) {
            SetupTask.GET_DESCRIPTION -> getDescriptionImp()
            SetupTask.SET_VALIDATE -> setValidateImp()
            SetupTask.GET_VALIDATE -> getValidateImp()
            SetupTask.SCAN_AP_LIST -> scanApListImp()
            SetupTask.GET_AP_LIST -> getApListImp()
            SetupTask.START_PROVISIONING -> startProvisioningImp()
            SetupTask.GET_PROVISIONING_RESULT -> getProvisioningResultImp()
            SetupTask.GET_PROVISIONING_FAILED_REASON -> getProvisioningFailedReasonImp()
            SetupTask.CLOSE_AP_MODE -> closeApModeImp()
            SetupTask.DISCONNECT -> disconnectImp()
            else -> {}
        }
    }

    private fun setIdle() = next(TaskWrapper(SetupTask.IDLE))

    /** A step's next task; a disconnect asked while the step ran stays, for the loop to take. */
    private fun next(task: TaskWrapper) = synchronized(setupDevice) {
        if (setupDevice.task.task != SetupTask.DISCONNECT) setupDevice.task = task
    }

    /**
     * Sends the current task's payload. A task without a payload sends nothing and yields an empty
     * array. Any non-success status tears the session down and also yields an empty array, which
     * the caller then parses like any reply.
     */
    private fun send(encrypted: Boolean): ByteArray {
        val payload = setupDevice.task.payload ?: return byteArrayOf()
        val response = getPoviHelper().send(payload, encrypted)
        val status = response.status
        EtxLogger.log(TAG, "SEND", "status: ${response}")
        return when (status) {
            ProvisioningStatus.SUCCESS -> response.payload
            else -> {
                disconnectImp()
                byteArrayOf()
            }
        }
    }

    /**
     * setIdle comes first so the step runs once whatever the reply, and the device nonce is kept
     * for keyDerivation.
     */
    private fun getDescriptionImp() {
        send(false).also {
            setIdle()
            (TsIotJsonParser.parse(String(it)) as? GetDescriptionCommand)?.also {
                // Stored as the bytes of the string and turned back into a String when
                // keyDerivation signs it.
                setupDevice.nonce = it.nonce?.toByteArray()
                listener?.onGetDescription(it.deviceId, null)
            } ?: return run {
                EtxLogger.log(TAG, "GET DESCRIPTION", "paring json failed")
                listener?.onGetDescription(null, UnknownHostException("Unknown error while get description."))
            }
        }
    }

    /**
     * The first of two round trips. A successful reply queues GET_VALIDATE after 500 ms, and the
     * final outcome comes from getValidateImp, so only failures are reported here.
     */
    private fun setValidateImp() {
        send(false).also {
            (TsIotJsonParser.parse(String(it)) as? SetValidationCommand)?.also {
                if (CommandResult.fromValue(it.result) == CommandResult.SUCCESS) {
                    try {
                        // The task stays SET_VALIDATE during the sleep, but the loop runs on this
                        // same thread, so it is not sent twice. An interrupt here leaves the
                        // client idle without a callback.
                        Thread.sleep(500)
                        next(TaskWrapper(SetupTask.GET_VALIDATE, GetValidationCommand().json()))
                    } catch (_: InterruptedException) {
                        setIdle()
                    }
                } else {
                    setIdle()
                    EtxLogger.log(TAG, "SET VALIDATE", "result is not success")
                    listener?.onKeyDerivation(false, UnknownHostException("Unknown error while key derivation."))
                }
            } ?: let {
                setIdle()
                EtxLogger.log(TAG, "SET VALIDATE", "parsing json failed.")
                listener?.onKeyDerivation(false, UnknownHostException("Unknown error while key derivation."))
            }
        }
    }

    /**
     * Checks the device's certificate and signature, then derives the session key through the
     * helper. onKeyDerivation(true) is sent only when both succeed.
     */
    private fun getValidateImp() {
        send(false).also {
            setIdle()
            (TsIotJsonParser.parse(String(it)) as? GetValidationCommand)?.also {
                // Commas in the received certificate are turned back into newlines before
                // verification.
                if (ProvisioningStatus.SUCCESS == getPoviHelper()
                        .verifyPeerSignatureHex(it.certificate.replace(',', '\n'), it.sign)
                ) {
                    if (ProvisioningStatus.SUCCESS == getPoviHelper().keyDerivation()) {
                        listener?.onKeyDerivation(true, null)
                    } else {
                        listener?.onKeyDerivation(false, UnknownHostException("Unknown error while key derivation."))
                    }
                } else {
                    EtxLogger.log(TAG, "GET VALIDATE", "verified result is not success")
                    listener?.onKeyDerivation(false, UnknownHostException("Unknown error while key derivation."))
                }
            } ?: let {
                EtxLogger.log(TAG, "GET VALIDATE", "parsing json failed")
                listener?.onKeyDerivation(false, UnknownHostException("Unknown error while key derivation."))
            }
        }
    }

    /**
     * Sent with encryption on, as are all the steps that follow key derivation. Success queues
     * GET_AP_LIST after 500 ms, and the list itself comes from getApListImp.
     */
    private fun scanApListImp() {
        send(true).also {
            (TsIotJsonParser.parse(String(it)) as? SiteSurveyCommand)?.also {
                if (CommandResult.fromValue(it.result) == CommandResult.SUCCESS)
                    try {
                        Thread.sleep(500)
                        next(TaskWrapper(SetupTask.GET_AP_LIST, GetSiteSurveyListCommand().json()))
                    } catch (_: InterruptedException) {
                        setIdle()
                    }
                else {
                    setIdle()
                    EtxLogger.log(TAG, "SCAN AP LIST", "failed")
                    listener?.onGetApList(null, UnknownHostException("Unknown error while scan ap list"))
                }
            } ?: let {
                setIdle()
                EtxLogger.log(TAG, "SCAN AP LIST", "failed")
                listener?.onGetApList(null, UnknownHostException("Unknown error while scan ap list"))
            }
        }
    }

    /**
     * A reply that parses but carries no wifiList is reported as an error, the same way as an
     * unparsable one.
     */
    private fun getApListImp() {
        send(true).also {
            setIdle()
            (TsIotJsonParser.parse(String(it)) as? GetSiteSurveyListCommand)?.also {
                it.wifiList?.let { wifiList ->
                    listener?.onGetApList(
                        GetSiteSurveyListCommand.Functions.generateApInfoList(wifiList),
                        null
                    )
                } ?: listener?.onGetApList(
                    null,
                    UnknownHostException("Unknown error while get ap list")
                )
            } ?: let {
                EtxLogger.log(TAG, "GET AP LIST", "failed")
                listener?.onGetApList(null, UnknownHostException("Unknown error while get ap list"))
            }
        }
    }

    /**
     * onStartProvisioning(SUCCESS) only means the device accepted the settings. The real outcome
     * comes from the status polls queued after a fixed 5 s wait.
     */
    private fun startProvisioningImp() {
        send(true).also {
            (TsIotJsonParser.parse(String(it)) as? SetWifiCommand)?.also {
                if (CommandResult.fromValue(it.result) == CommandResult.SUCCESS) {
                    try {
                        listener?.onStartProvisioning(CommandResult.SUCCESS, null)
                        // Recorded before the 5 s wait, so that wait counts toward
                        // provisioningTimeout. For example, with a timeout of 60000 the first
                        // status query goes out about 5000 ms in. Queries then follow roughly
                        // every 100 ms plus the round trip until 60000 has passed.
                        provisioningStart = System.currentTimeMillis()
                        Thread.sleep(5 * 1000)
                        next(TaskWrapper(
                            SetupTask.GET_PROVISIONING_RESULT,
                            GetProvisioningStatusCommand().json()
                        ))
                    } catch (_: InterruptedException) {
                        setIdle()
                    }
                } else {
                    setIdle()
                    listener?.onStartProvisioning(
                        CommandResult.INVALID_COMMAND,
                        UnknownHostException("Unknown error while start provisioning.")
                    )
                }
            } ?: let {
                setIdle()
                listener?.onStartProvisioning(
                    CommandResult.INVALID_COMMAND,
                    UnknownHostException("Unknown error while start provisioning.")
                )
            }
        }
    }

    /**
     * Polled repeatedly: while the device answers CHECKING the task is left in place, so each loop
     * pass sends another status query. Any other state, a parse failure or the timeout ends
     * polling.
     */
    private fun getProvisioningResultImp() {
        // The device's progress is followed for provisioningTimeout (a duration) after it accepted
        // the Wi-Fi settings.
        if (System.currentTimeMillis() - provisioningStart < setupDevice.provisioningTimeout) {
            send(true).also {
                (TsIotJsonParser.parse(String(it)) as? GetProvisioningStatusCommand)?.also {
                    val result = ProvisioningState.fromValue(it.result)
                    if (result != ProvisioningState.CHECKING)
                        setIdle()
                    // Saved on every reply, so getProvisioningFailedReason reports the reason from
                    // the most recent status.
                    setupDevice.reason = it.reason
                    // CHECKING is also passed to the listener, so it hears each intermediate poll.
                    listener?.onGetProvisioningState(result, null)
                } ?: let {
                    setIdle()
                    listener?.onGetProvisioningState(
                        ProvisioningState.INVALID_COMMAND,
                        UnknownHostException("Unknown error while provisioning.")
                    )
                }
            }
        } else {
            // Past the deadline no query is sent, and the timeout is reported as
            // CONNECT_TO_SERVER_FAILED.
            setIdle()
            listener?.onGetProvisioningState(
                ProvisioningState.CONNECT_TO_SERVER_FAILED,
                UnknownHostException("Provisioning timeout.")
            )
        }
    }

    /**
     * Makes no request. reason may be null, or may come from an earlier session, since initDevice
     * does not clear it.
     */
    private fun getProvisioningFailedReasonImp() {
        setIdle()
        listener?.onGetProvisioningFailedReason(setupDevice.reason, null)
    }

    /**
     * Reports the device's answer, but the socket session stays open until disconnect is called.
     */
    private fun closeApModeImp() {
        send(true).also {
            setIdle()
            (TsIotJsonParser.parse(String(it)) as? CloseApModeCommand)?.also {
                if (CommandResult.fromValue(it.result) == CommandResult.SUCCESS) {
                    listener?.onCloseApMode(true, null)
                } else {
                    listener?.onCloseApMode(false, UnknownHostException("Unknown error while close ap mode."))
                }
            } ?: let {
                listener?.onCloseApMode(false, UnknownHostException("Unknown error while close ap mode."))
            }
        }
    }

    /**
     * Can run on the worker thread, through the DISCONNECT task or a failed send, or on the
     * caller's thread. The locker compare-and-set lets only the first call proceed, so
     * DISCONNECTED is reported once per session.
     */
    private fun disconnectImp() {
        if (atomicLocker.compareAndSet(true, false)) {
            // With no open connection the worker may still be waiting on connect, and interrupting
            // it ends that wait.
            if (atomicConnected.compareAndSet(true, false))
                getPoviHelper().disconnect()
            else
                workThread.interrupt()
            listener?.onConnectionStateChanged(ConnectionState.DISCONNECTED)
        }
    }

    private companion object Constants {
        private const val TAG = "SocketWhiteBoxClient"
    }
}
