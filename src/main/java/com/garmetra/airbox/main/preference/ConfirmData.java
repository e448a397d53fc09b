package com.garmetra.airbox.main.preference;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A 0/1 flag that SPMaker stores as JSON under its own key (push, ADF, privacy, first run ...).
 */
public class ConfirmData {
    @Expose
    @SerializedName("confirm")
    private int nConfirm;

    public ConfirmData(int nConfirm) {
        this.nConfirm = nConfirm;
    }

    public int getNConfirm() {
        return nConfirm;
    }
}
