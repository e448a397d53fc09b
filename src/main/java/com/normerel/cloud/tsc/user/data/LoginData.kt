/*
 * Gson model of a login response holding access and refresh tokens, their expiry and a list of
 * service endpoints; the readable fields have private setters, so their values are filled by
 * deserialization rather than by callers.
 */
package com.normerel.cloud.tsc.user.data

import com.normerel.cloud.tsc.ResponseData
import com.google.gson.annotations.SerializedName

open class LoginData : ResponseData() {

	@SerializedName("access_token")
	var accessToken: String? = null
		private set

	@SerializedName("endpoints")
	var endPoints: List<EndPoint>? = null
		private set

	@SerializedName("expiry")
	var expiry: Int? = null
		private set

	@SerializedName("refresh_token")
	var refreshToken: String? = null
		private set

	@SerializedName("scope")
	private var scope: String? = null

	@SerializedName("token_type")
	private var tokenType: String? = null

	override fun toString(): String {
		return "accessToken=$accessToken refreshToken=$refreshToken"
	}

	/**
	 * Each endpoint maps the capitalized JSON keys "Type" and "Url".
	 */
	class EndPoint {
		@SerializedName("Type")
		var type: String? = null
			private set

		@SerializedName("Url")
		var url: String? = null
			private set
	}

}
