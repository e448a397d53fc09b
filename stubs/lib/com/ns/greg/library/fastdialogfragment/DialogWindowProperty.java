/*
 * Stand-in for the FastDialogFragment library's com.ns.greg.library.fastdialogfragment.DialogWindowProperty
 * (not served by any registry): the dialog window's properties, handed to the dialog as a
 * Parcelable. The tree only builds the default one, which keeps the window as the dialog makes it.
 */
package com.ns.greg.library.fastdialogfragment;

import android.os.Parcel;
import android.os.Parcelable;

public class DialogWindowProperty implements Parcelable {
    public static final Creator<DialogWindowProperty> CREATOR = new Creator<DialogWindowProperty>() {
        @Override
        public DialogWindowProperty createFromParcel(Parcel source) {
            return new DialogWindowProperty();
        }

        @Override
        public DialogWindowProperty[] newArray(int size) {
            return new DialogWindowProperty[size];
        }
    };

    private DialogWindowProperty() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static class Builder {
        public DialogWindowProperty build() {
            return new DialogWindowProperty();
        }
    }
}
