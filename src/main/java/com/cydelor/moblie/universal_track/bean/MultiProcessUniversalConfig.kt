/*
 * Carries the app id, app name, a channel init Bundle and a debug flag across processes as a
 * Parcelable. The Parcel constructor reads the fields in exactly the order writeToParcel writes
 * them, and CREATOR rebuilds instances from that stream.
 */
package com.cydelor.moblie.universal_track.bean

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

class MultiProcessUniversalConfig() : Parcelable {

    var appId: String? = null

    var appName: String? = null

    var channelInitConfig: Bundle? = null

    var isDebug = false

    constructor(parcel: Parcel) : this() {
        appId = parcel.readString()
        appName = parcel.readString()
        channelInitConfig = parcel.readBundle(Bundle::class.java!!.classLoader)
        // The flag is sent as one byte, 1 for true and 0 for false, and any nonzero byte reads
        // back as true.
        isDebug = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(appId)
        parcel.writeString(appName)
        parcel.writeBundle(channelInitConfig)
        parcel.writeByte(if (isDebug) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MultiProcessUniversalConfig> {
        override fun createFromParcel(parcel: Parcel): MultiProcessUniversalConfig {
            return MultiProcessUniversalConfig(parcel)
        }

        override fun newArray(size: Int): Array<MultiProcessUniversalConfig?> {
            return arrayOfNulls(size)
        }
    }

}
