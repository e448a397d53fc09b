/*
 * Gson-serialized holder for the selected PM unit code, stored under the key "unit".
 */
package com.garmetra.airbox.main.preference

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class PMUnitData(@field:Expose @field:SerializedName("unit") var currentUnit:Int) {
}
