/*
 * Builds display strings of the form "time weekday MM/dd" for the current clock or for a parsed
 * timestamp, and shifts the hour labels of history data by a zone offset. Timestamps pass through
 * date2Millis, which parses them and adds an offset. The weekday comes from Calendar.DAY_OF_WEEK
 * through getDayResource, falling back to getDay's English abbreviations when no resource matches.
 * Zone offsets are found by getGMT rendering a zone's offset as text and gmtOffsetTime turning
 * that text into milliseconds. The three formatters below are shared by every call on this object.
 */
package com.garmetra.airbox.main.v2.utils

import android.content.Context

import com.normerel.cloud.tsc.query.data.AirBoxHistoryData
import com.garmetra.airbox.AirBoxApplication
import com.garmetra.airbox.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object TimeUtils {
    /**
     * parse reads text in the formatter's own time zone, which is the device default unless it is
     * changed.
     */
    private val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    private val HOUR_MINUTE_FORMAT = SimpleDateFormat("HH:mm", Locale.US)
    private val MONTH_DAY_FORMAT = SimpleDateFormat("MM/dd", Locale.US)

    fun getCurrentTime(displaySecond: Boolean): String {
        val cal = Calendar.getInstance()
        val date = cal.time
        val format1 = if (displaySecond) "HH:mm:ss" else "HH:mm"
        val sdf = SimpleDateFormat(format1, Locale.US)
        val times = sdf.format(date)
        // Calendar numbers days from 1 for Sunday to 7 for Saturday, which matches the tables in
        // getDay and getDayResource.
        val day = cal[Calendar.DAY_OF_WEEK]
        val format12 = "MM/dd"
        val sdf2 = SimpleDateFormat(format12, Locale.US)
        val dates = sdf2.format(date)
        // The result has the shape "HH:mm DAY MM/dd", or "HH:mm:ss DAY MM/dd", with the day always
        // in English.
        return "$times ${getDay(day)} $dates"
    }

    fun getCurrentTimeMultiLanguage(context: Context, displaySecond: Boolean): String {
        val cal = Calendar.getInstance()
        val date = cal.time
        val times = if (displaySecond)
            SimpleDateFormat("HH:mm:ss", Locale.US).format(date)
        else
            SimpleDateFormat("HH:mm", Locale.US).format(date)
        val day = cal[Calendar.DAY_OF_WEEK]
        val dates = SimpleDateFormat("MM/dd", Locale.US).format(date)
        val resId = getDayResource(day)
        // A resId of -1 means the day number matched no resource, so the English abbreviation
        // replaces the localized string.
        val result = StringBuilder(
            "$times " + if (resId == -1) getDay(day) else context.getString(resId)
        )
            .append(" ").append(dates).toString()
        return result
    }

    fun convertTime(srcTime: String?, offsetTime: Long): String {
        // Null, empty and unparseable input all give an empty string instead of an error.
        if (srcTime == null || srcTime.isEmpty()) return ""

        val context = AirBoxApplication.getAirBoxApplicationContext()
        val cal = Calendar.getInstance()
        val millis = date2Millis(srcTime, DATE_FORMAT, offsetTime)
        if (millis == -1L) return ""
        cal.timeInMillis = millis
        val times = HOUR_MINUTE_FORMAT.format(cal.time)
        val day = cal[Calendar.DAY_OF_WEEK]

        val resId = getDayResource(day)
        val dates = "${MONTH_DAY_FORMAT.format(cal.time)}"
        return "$times " + (if (resId == -1) getDay(day) else context.getString(resId)) + " $dates"
    }

    /**
     * Any exception from parse, including one from a null or malformed time, becomes -1; otherwise
     * the result is the parsed epoch millis plus offsetTime.
     */
    fun date2Millis(time: String?, sdf: SimpleDateFormat, offsetTime: Long): Long {
        return try {
            sdf.parse(time).time + offsetTime
        } catch (e: Exception) {
            -1
        }
    }

    fun getTimeZoneOffsetTime(): Long {
        val tz = TimeZone.getTimeZone("GMT")
        // GMT has no daylight saving, so dstSavings adds nothing here and the result depends only
        // on the offset text that getGMT returns.
        return gmtOffsetTime(getGMT(tz), tz.dstSavings)
    }

    // gmt has the form "+H:MM" or "-H:MM"; any parse failure yields no offset
    fun gmtOffsetTime(gmt: String, dstSavings: Int): Long {
        try {
            val mark = gmt[0]
            val mgmt = gmt.substring(1, gmt.length).split(":".toRegex()).toTypedArray()
            val hour = Integer.valueOf(mgmt[0])
            val minute = Integer.valueOf(mgmt[1])
            // dstSavings is added before the sign is applied. With no saving, "+8:00" gives
            // (8*60+0)*60*1000 = 28800000 and "-8:00" gives -28800000.
            val t = (hour * 60 + minute) * 60 * 1000L + dstSavings
            // Any first character other than '+' is treated as negative.
            return if (mark == '+') t else -t
        } catch (e: Exception) {
        }
        return 0
    }

    fun getGMT(tz: TimeZone?): String {
        val cal = Calendar.getInstance(tz, Locale.getDefault())
        val timeZoneString = SimpleDateFormat("ZZZZ", Locale.US).format(cal.time)
        // The offset text runs from the first '+', or else the first '-', to the end; text with
        // neither sign counts as a zero offset.
        var index = timeZoneString.indexOf("+")
        if (index == -1) {
            index = timeZoneString.indexOf("-")
        }
        return if (index == -1) "+0:00" else timeZoneString.substring(index)
    }

    fun convertHistoryUTC(data: AirBoxHistoryData?): AirBoxHistoryData? {
        // Null data, or a status other than "ok", is passed back untouched; otherwise utcLabels
        // must be non-null or the !! throws.
        if (data == null || data.status != "ok") return data

        // Labels are read as bare hours, so the shift changes only the hour shown and wraps past
        // midnight: "23" with a two-hour offset comes out as "01".
        val sdf = SimpleDateFormat("HH", Locale.US)
        val utcLabels = data.utcLabels!!

        val zoneOffsetTime = TimeUtils.getTimeZoneOffsetTime()

        val utcTimes = arrayOfNulls<String>(utcLabels.size)

        for (i in utcLabels.indices) {
            val millis = date2Millis(utcLabels[i], sdf, zoneOffsetTime)
            // date2Millis signals a failed parse with -1 alone, which leaves an empty label; an early
            // hour east of UTC parses to negative millis.
            if (millis != -1L) {
                utcTimes[i] = sdf.format(millis)
            } else {
                utcTimes[i] = ""
            }
        }
        // A new array of the same length replaces the labels, and the same data object is
        // returned.
        data.utcLabels = utcTimes
        return data
    }

    /**
     * Values outside 1..7 give "Unknown".
     */
    private fun getDay(nDay: Int): String {
        return when (nDay) {
            1 -> "SUN"
            2 -> "MON"
            3 -> "TUE"
            4 -> "WED"
            5 -> "THU"
            6 -> "FRI"
            7 -> "SAT"
            else -> "Unknown"
        }
    }

    private fun getDayResource(nDay: Int): Int {
        return when (nDay) {
            1 -> R.string.sun
            2 -> R.string.mon
            3 -> R.string.tue
            4 -> R.string.wed
            5 -> R.string.thu
            6 -> R.string.fri
            7 -> R.string.sat
            else -> -1
        }
    }
}
