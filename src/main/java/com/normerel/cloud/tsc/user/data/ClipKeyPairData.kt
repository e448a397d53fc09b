package com.normerel.cloud.tsc.user.data

import com.normerel.cloud.tsc.ResponseData

/**
 * Reply of getClipKeyPair: status and reason only.
 */
class ClipKeyPairData : ResponseData()
