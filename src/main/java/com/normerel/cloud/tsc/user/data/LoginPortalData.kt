/*
 * Wraps a login response nested under the JSON key "data", next to the inherited response fields;
 * toString reads its tokens null-safely.
 */
package com.normerel.cloud.tsc.user.data

import com.normerel.cloud.tsc.ResponseData
import com.google.gson.annotations.SerializedName

open class LoginPortalData : ResponseData() {
	@SerializedName("data")
	var data: LoginData? = null
		private set

	override fun toString(): String {
		return "accessToken=${data?.accessToken} refreshToken=${data?.refreshToken}"
	}
}
