/*
 * Builds a LemonTree with the given name and the DEVICE role.
 */
package com.normerel.etx.totalsecurity.user.tree

import com.normerel.etx.totalsecurity.user.TscRole

class DeviceTree(name: String, model: String): LemonTree(name, TscRole.DEVICE)
    {

    }
