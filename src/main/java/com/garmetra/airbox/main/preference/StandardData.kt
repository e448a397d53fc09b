/*
 * Gson-serialized holder for the selected protocol standard, stored under the key "standard".
 */
package com.garmetra.airbox.main.preference

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class StandardData(@field:Expose @field:SerializedName("standard") val standard:Int){
}
