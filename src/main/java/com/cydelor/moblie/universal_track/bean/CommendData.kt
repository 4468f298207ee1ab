/*
 * Parcelable pair of a command string and a Bundle of parameters, written and read in that order;
 * the class is open, so subclasses can extend it.
 */
package com.cydelor.moblie.universal_track.bean

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

/**
 * 通用Commend数据
 */
open class CommendData() : Parcelable {
    var exeCommend: String? = null
    var commendData: Bundle? = null
    /**
     * Example: with exeCommend "x" and a bundle holding a=1, the result is "commend : x, params :
     * a : 1,". A null bundle leaves out the params part entirely.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("commend : ")
        sb.append(exeCommend)
        sb.append(",")
        commendData?.apply {
            sb.append(" params : ")
            keySet().forEach {
                sb.append(" $it : ")
                sb.append(get(it))
                sb.append(",")
            }
        }
        return sb.toString()
    }


    constructor(parcel: Parcel) : this() {
        exeCommend = parcel.readString()
        // readBundle gives back null when writeBundle was given null, so a missing bundle survives
        // the round trip.
        commendData = parcel.readBundle(Bundle::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(exeCommend)
        parcel.writeBundle(commendData)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CommendData> {
        override fun createFromParcel(parcel: Parcel): CommendData {
            return CommendData(parcel)
        }

        override fun newArray(size: Int): Array<CommendData?> {
            return arrayOfNulls(size)
        }
    }
}
