package com.normerel.cloud.tsc.user

import com.normerel.cloud.tsc.device.DeviceApi

import kotlin.reflect.KMutableProperty0

// Reference to deviceApiImp bound to the given UserApiImp
private class DeviceApiImpProperty(receiver: UserApiImp) :
    KMutableProperty0<DeviceApi> by receiver::deviceApiImp
