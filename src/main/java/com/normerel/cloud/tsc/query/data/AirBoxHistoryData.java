package com.normerel.cloud.tsc.query.data;

import com.google.gson.annotations.SerializedName;
import com.normerel.cloud.tsc.ResponseData;

/**
 * Request and reply of a history query: the box (type, id, odm) asked for, and its recent
 * readings, one per hour label ("HH", UTC). Java, so that the labels can be written as String?[]
 * and read as a list of String.
 */
public class AirBoxHistoryData extends ResponseData {
    @SerializedName("type")
    private final String type;

    @SerializedName("id")
    private final String id;

    @SerializedName("odm")
    private final String odm;

    @SerializedName("labels")
    private String[] utcLabels;

    @SerializedName("pm25")
    private float[] pm25;

    @SerializedName("t")
    private float[] temp;

    @SerializedName("h")
    private float[] hum;

    public AirBoxHistoryData(String type, String id, String odm) {
        this.type = type;
        this.id = id;
        this.odm = odm;
    }

    public String[] getUtcLabels() {
        return utcLabels;
    }

    public void setUtcLabels(String[] utcLabels) {
        this.utcLabels = utcLabels;
    }

    public float[] getPm25() {
        return pm25;
    }

    public float[] getTemp() {
        return temp;
    }

    public float[] getHum() {
        return hum;
    }
}
