/*
 * Holds a device id with lower and upper temperature bounds, which Gson serializes as id, t_down
 * and t_up.
 */
package com.garmetra.airbox.main.v2.cloud.air.post

import com.google.gson.annotations.SerializedName

class PushBean(@SerializedName("id") private val id: String,
               @SerializedName(value = "t_down") private val temperatureMin: String,
               @SerializedName(value = "t_up") private val temperatureMax: String) {


}
