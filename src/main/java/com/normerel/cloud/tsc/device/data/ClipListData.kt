/*
 * Device request/response body whose JSON carries a clip count and a list of Clip entries, and
 * which can also travel between Android components as a Parcelable. The Parcel constructor and
 * writeToParcel must read and write the same fields in the same order, both for ClipListData and
 * for each nested Clip. Only token, id, total and clips survive the round trip, so the other
 * inherited DeviceData fields come back with their defaults.
 */
package com.normerel.cloud.tsc.device.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class ClipListData : DeviceData, Parcelable {

    constructor(token: String, id: String) : super(token, id)

    @SerializedName("total")
    private var total: Int? = null

    @SerializedName("video_clips")
    private var clips: ArrayList<Clip>? = null

    /**
     * Delegates to the (token, id) constructor, so appId, offset, limit and channel are reset to
     * their defaults rather than restored. A null string in the first two slots throws
     * NullPointerException through the !! operator.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!) {
        // readValue reads back the boxed Int or null that writeValue stored. readArrayList needs
        // Clip's class loader to find Clip.CREATOR for each element.
        total = parcel.readValue(Int::class.java.classLoader) as Int?
        clips = parcel.readArrayList(Clip::class.java.classLoader) as ArrayList<Clip>?
    }

    /**
     * Write order is token, id, total, clips, and it must mirror the read order in the Parcel
     * constructor exactly.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.token)
        parcel.writeString(this.id)
        parcel.writeValue(total)
        // writeList writes each element with writeValue, so every Clip is stored as a Parcelable
        // with its class name, and a null list is recorded as null.
        parcel.writeList(clips as List<*>?)
    }


    /**
     * Returns 0 because nothing written here is a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ClipListData> {
        override fun createFromParcel(parcel: Parcel): ClipListData {
            return ClipListData(parcel)
        }

        override fun newArray(size: Int): Array<ClipListData?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * One clip entry as the JSON supplies it. Every field is a nullable string, so a missing key
     * simply yields null.
     */
    data class Clip(
            @SerializedName("status") private val status: String?,
            @SerializedName("Clipid") private val clipId: String?,
            @SerializedName("Clipkey") private val clipKey: String?,
            @SerializedName("Content-Type") private val contentType: String?,
            @SerializedName("Duration") private val duration: String?,
            @SerializedName("Eventid") private val eventId: String?,
            @SerializedName("Event_type") private val eventType: String?,
            @SerializedName("Resolution") private val resolution: String?,
            @SerializedName("Time") private val time: String?,
            @SerializedName("thumbnail_url") private val thumbnailUrl: String?,
            @SerializedName("url") private val clipUrl: String?
            ) : Parcelable {

        /**
         * Reads the eleven strings in the same order writeToParcel writes them, so adding,
         * removing or reordering a field means changing both places together.
         */
        constructor(parcel: Parcel) : this(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString())

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(status)
            parcel.writeString(clipId)
            parcel.writeString(clipKey)
            parcel.writeString(contentType)
            parcel.writeString(duration)
            parcel.writeString(eventId)
            parcel.writeString(eventType)
            parcel.writeString(resolution)
            parcel.writeString(time)
            parcel.writeString(thumbnailUrl)
            parcel.writeString(clipUrl)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Android looks up the static CREATOR field to rebuild Clip instances, including those
         * inside ClipListData.clips.
         */
        companion object CREATOR : Parcelable.Creator<Clip> {
            override fun createFromParcel(parcel: Parcel): Clip {
                return Clip(parcel)
            }

            override fun newArray(size: Int): Array<Clip?> {
                return arrayOfNulls(size)
            }
        }
    }
}
