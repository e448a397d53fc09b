/*
 * Binds the base device to socket ApInfo and ProvisioningInfo types and adds the current setup
 * task, which starts as IDLE.
 */
package com.normerel.etx.provisioning.socket

import com.normerel.etx.provisioning.interfacies.BaseSetupDevice
import com.normerel.etx.provisioning.socket.data.ApInfo
import com.normerel.etx.provisioning.socket.data.ProvisioningInfo
import com.normerel.etx.provisioning.socket.internal.SetupTask
import com.normerel.etx.provisioning.socket.internal.TaskWrapper

class SocketSetupDevice : BaseSetupDevice<ApInfo, ProvisioningInfo>() {
    /**
     * Both getter and setter lock on this device, and each write replaces the whole wrapper
     * reference.
     */
    @Volatile
    internal var task: TaskWrapper = TaskWrapper(SetupTask.IDLE)
        get() = synchronized(this) { field }
        set(value) = synchronized(this) { field = value }
}
