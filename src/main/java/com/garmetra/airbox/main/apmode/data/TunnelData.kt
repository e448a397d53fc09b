/*
 * Gson model of one tunnel record: address, port, product id, tunnel and device type, model,
 * alias, firmware and protocol version, each an @Expose field keyed by @SerializedName. Only
 * strTunnelType and strModel are publicly readable.
 */
package com.garmetra.airbox.main.apmode.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TunnelData {
    @SerializedName("ip")
    @Expose
    private var strIPAddr:String?=null

    @SerializedName("port")
    @Expose
    private var nPort = 0

    @SerializedName("prodid")
    @Expose
    private var strProdid:String?=null

    @SerializedName("tunneltype")
    @Expose
    val strTunnelType: String?=null

    @SerializedName("type")
    @Expose
    private var strDevType:String?=null

    @SerializedName("model")
    @Expose
    val strModel: String?=null

    @SerializedName("alias")
    @Expose
    private var strAlias:String?=null

    @SerializedName("fwver")
    @Expose
    private var strFWVer:String?=null

    @SerializedName("protocolver")
    @Expose
    private var nProtocolVer: Long=0
}
