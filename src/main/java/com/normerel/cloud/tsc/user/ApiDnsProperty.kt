package com.normerel.cloud.tsc.user

import kotlin.reflect.KMutableProperty0

// Reference to apiDns bound to the given UserApiImp
private class ApiDnsProperty(receiver: UserApiImp) :
    KMutableProperty0<String> by receiver::apiDns
