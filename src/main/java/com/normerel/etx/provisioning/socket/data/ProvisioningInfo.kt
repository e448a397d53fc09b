package com.normerel.etx.provisioning.socket.data

/**
 * The Wi-Fi and cloud settings a device is provisioned with; nothing reads it yet.
 */
class ProvisioningInfo
