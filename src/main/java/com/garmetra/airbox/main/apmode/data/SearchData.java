/*
 * Holds one device record from the LAN search reply as Gson binds it. Each field takes the JSON
 * key named in its @SerializedName, and the getters hand the values to callers. AddFragment, for
 * instance, matches getStrMAC against the MAC characters the user typed.
 */
package com.garmetra.airbox.main.apmode.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One AirBox found by the LAN search: an element of the {"search":[...]} reply that SearchParser
 * reads (only @Expose fields are bound).
 */
public class SearchData {
    /**
     * The only public field, and the only one without a getter, so callers read it directly.
     */
    @Expose
    @SerializedName("protocolver")
    public String strProtocolVer;

    @Expose
    @SerializedName("vendor")
    private String strVendor;

    @Expose
    @SerializedName("model")
    private String strModel;

    @Expose
    @SerializedName("name")
    private String strName;

    @Expose
    @SerializedName("ip")
    private String strIPAddr;

    @Expose
    @SerializedName("mac")
    private String strMAC;

    @Expose
    @SerializedName("uid")
    private String strUID;

    /**
     * A reply without a "port" key leaves 0, the default of an int.
     */
    @Expose
    @SerializedName("port")
    private int nWebPort;

    public String getStrVendor() {
        return strVendor;
    }

    public String getStrModel() {
        return strModel;
    }

    public String getStrName() {
        return strName;
    }

    public String getStrIPAddr() {
        return strIPAddr;
    }

    public String getStrMAC() {
        return strMAC;
    }

    public String getStrUID() {
        return strUID;
    }

    public int getNWebPort() {
        return nWebPort;
    }
}
