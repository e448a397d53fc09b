/*
 * Reads Wi-Fi and connectivity state to report the SSID of the current Wi-Fi network and whether
 * an internet-capable network is active. The two getConnectedDevWiFiSSID overloads return the raw
 * SSID, with any quotes kept, only when isAirBoxHotSpot accepts it. getConnectedNowWiFiSSID
 * returns any connected Wi-Fi SSID with its quotes removed. Every SSID lookup returns null when
 * Wi-Fi is disabled.
 */
package com.garmetra.airbox.main.ft

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import androidx.annotation.RequiresPermission
import com.garmetra.airbox.MainActivity
import com.garmetra.airbox.tools.MyLog

object NFT {

    @JvmStatic
    fun getConnectedDevWiFiSSID(networkInfo: NetworkInfo?, wm: WifiManager?):String?{
        val ssid:String?
        val wifiInfo:WifiInfo?
        val bWiFiEnable = wm?.isWifiEnabled?:false
        if(bWiFiEnable){
            // networkInfo is only checked for null; its type and connection state are never read.
            networkInfo?:return null
            wifiInfo = wm?.connectionInfo
            if(wifiInfo!=null){
                ssid = wifiInfo.ssid
                if(isAirBoxHotSpot(ssid)){
                    return ssid
                }
            }
        }
        return null
    }

    fun getConnectedNowWiFiSSID(context:Context, wm:WifiManager?):String?{
        val ssid:String?
        val wifiInfo:WifiInfo?
        val wifiMgr:WifiManager = wm?:context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val bWiFiEnable = wifiMgr.isWifiEnabled
        if(bWiFiEnable){
            val conMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val acNetInfo = conMgr.activeNetworkInfo?:return null
            // The result is null whenever the active network is not Wi-Fi, even when Wi-Fi is
            // enabled and associated.
            if(acNetInfo.type != ConnectivityManager.TYPE_WIFI) return null
            if(acNetInfo.isConnected){
                wifiInfo = wifiMgr.connectionInfo
                if(wifiInfo!=null){
                    // For example, "\"Home\"" gives Home; "<unknown ssid>" stays as it is.
                    ssid = wifiInfo.ssid
                    // strip the surrounding quotes
                    return ssid.removeSurrounding("\"")
                }
            }
        }
        return null
    }

    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    fun isNetworkAvailable(content: Context): Boolean{//check internet from wifi or 3g/4g
        val connPMgr = content.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // On SDK 25 and above the result comes from the active network's capabilities; below that
        // it is simply whether the active network is connected.
        if(Build.VERSION.SDK_INT >= 25){
            val network = connPMgr.activeNetwork
            network?:return false
            val capabilities = connPMgr.getNetworkCapabilities(network)
            capabilities?:return false
            MyLog.e("isNetworkAvailable", "NET_CAPABILITY_INTERNET=${capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET)},NET_CAPABILITY_VALIDATED=${capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED)}")
            // Either flag is enough, so a network that declares internet but is not yet validated
            // still counts as available.
            return capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)||capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }else{
            val activeNetwork = connPMgr.activeNetworkInfo
            return if(activeNetwork!=null){
                activeNetwork.isConnected
            }else false
        }
    }


    fun getConnectedDevWiFiSSID(context: Context, wm: WifiManager?):String?{
        var ssid:String?
        var wifiInfo:WifiInfo?
        val wifiMgr:WifiManager = wm?:context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val bWiFiEnable = wifiMgr.isWifiEnabled
        if(bWiFiEnable){
            val conMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if(Build.VERSION.SDK_INT >= 21){
                // Every network is scanned, not only the active one. Each Wi-Fi-transport network
                // reads the same WifiManager.connectionInfo, so the first Wi-Fi network decides
                // whether a hotspot SSID is returned.
                for (network in conMgr.allNetworks){
                    var networkCapabilities = conMgr.getNetworkCapabilities(network)
                    if(networkCapabilities!=null){
                        if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)){
                            wifiInfo = wifiMgr.connectionInfo
                            ssid = wifiInfo.ssid
                            if(isAirBoxHotSpot(ssid)){
                                MyLog.e("Add", "getConnectedDevWiFiSSID 21+ ssid $ssid")
                                return ssid
                            }
                        }
                    }
                }
            }else{
                val acNetInfo = conMgr.activeNetworkInfo!!.run{
                    if(type == ConnectivityManager.TYPE_WIFI && isConnected) this else null
                }
                acNetInfo?:return null
                wifiInfo = wifiMgr.connectionInfo
                if(wifiInfo != null){
                    ssid = wifiInfo.ssid
                    if(isAirBoxHotSpot(ssid)){
                        MainActivity.EntossMsgCallback("getConnectedDevWiFiSSID 21- ssid $ssid")
                        return ssid
                    }
                }
            }
        }
        return null
    }

    private fun isAirBoxHotSpot(ssid:String):Boolean{
        // The contains check already covers both prefix checks, so any SSID holding "PM2.5_"
        // anywhere matches. For example, "\"PM2.5_A1\"" and "Home PM2.5_x" both return true. The
        // match is case-sensitive.
        return ssid.indexOf("PM2.5_",0,false) == 0 || ssid.indexOf("\"PM2.5_",0,false) == 0 ||ssid.contains("PM2.5_",false)
    }

}
