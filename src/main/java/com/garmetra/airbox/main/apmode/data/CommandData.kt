/*
 * Envelope for each command sent through DataMaker's create methods: customer name, MAC and a cmd
 * array whose first entry holds the command id.
 */
package com.garmetra.airbox.main.apmode.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import kotlin.jvm.JvmField

class CommandData(strCustomer: String, strMac: String, strCMD: String?) {
    inner class ClsID {
        @Expose
        @SerializedName("id")
        var strID: String? = null
    }

    @Expose
    @SerializedName("customer.name")
    private val strCustomer: String

    @Expose
    @SerializedName("mac")
    private val strMac: String

    @Expose
    @JvmField
    @SerializedName("cmd")
    var aryCMD: MutableList<Any>

    init {
        this.strCustomer = strCustomer
        this.strMac = strMac

        val id = ClsID()
        id.strID = strCMD

        // The id entry must come first; DataMaker appends the payload after it, and
        // DataMaker.parser skips entries that carry an id.
        aryCMD = ArrayList()
        aryCMD.add(id)
    }

}
