/*
 * Gson request body pairing a user token and device id with a clip key value.
 */
package com.normerel.cloud.tsc.user.data

import com.google.gson.annotations.SerializedName

class ClipKeyData(
	@SerializedName("token") private val userToken: String,
	@SerializedName("devid") private val deviceId: String,
	@SerializedName("clipkey") private val clipDumyKey: String
)
