package com.normerel.etx.provisioning.interfacies

/**
 * Public face of the socket provisioning client; its steps come with the add-device flow.
 */
interface SocketDeviceSetup
