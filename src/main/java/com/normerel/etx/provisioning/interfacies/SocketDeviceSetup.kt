package com.normerel.etx.provisioning.interfacies

/**
 * Public face of the socket provisioning client: each step is queued and runs on the client's
 * connection thread; its result goes to the SocketDeviceSetupListener given to connect.
 */
interface SocketDeviceSetup {
    /** Opens the connection to the device in AP mode (onConnectionStateChanged). */
    fun connect(ip: String, port: Int, listener: SocketDeviceSetupListener)

    /** The device's description and nonce (onGetDescription). */
    fun getDescription()

    /** Validates both sides and derives the session key (onKeyDerivation). */
    fun keyDerivation()

    /** The Wi-Fi networks the device sees (onGetApList). */
    fun scanApList()

    /** Sends the network to join, then follows the device's progress (onStartProvisioning, onGetProvisioningState). */
    fun startProvisioning(ssid: String, password: String, security: Int)

    /** Why the device's provisioning failed (onGetProvisioningFailedReason). */
    fun getProvisioningFailedReason()

    /** Ends the device's AP mode (onCloseApMode). */
    fun closeApMode()

    fun disconnect()
}
