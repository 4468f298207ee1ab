/*
 * Holds attribution details as nullable strings and carries them through a Parcel. The Parcel
 * constructor reads the eight strings in exactly the order writeToParcel writes them, and CREATOR
 * uses that constructor to rebuild instances. toString gives a single line of key:value pairs.
 */
package com.cydelor.moblie.universal_track.bean

import android.os.Parcel
import android.os.Parcelable

class AdjustAttributionBean() : Parcelable {
    var trackerToken: String? = null      //归因的Token
    var trackerName: String? = null       //归因的tracker名称
    var network: String? = null           //下面的归因信息都是归因的一些详情
    var campaign: String? = null
    var adgroup: String? = null
    var creative: String? = null
    var clickLabel: String? = null
    var adid: String? = null
    override fun toString(): String {
        return "trackerToken:$trackerToken,trackerName:$trackerName,network:$network,campaign:$campaign," +
                "adgroup:$adgroup,creative:$creative,clickLabel:$clickLabel,adid:$adid"
    }

    /**
     * The reads must mirror writeToParcel field by field. Because every field is a String,
     * swapping two lines would not fail; it would quietly put values into the wrong fields.
     */
    constructor(parcel: Parcel) : this() {
        trackerToken = parcel.readString()
        trackerName = parcel.readString()
        network = parcel.readString()
        campaign = parcel.readString()
        adgroup = parcel.readString()
        creative = parcel.readString()
        clickLabel = parcel.readString()
        adid = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(trackerToken)
        parcel.writeString(trackerName)
        parcel.writeString(network)
        parcel.writeString(campaign)
        parcel.writeString(adgroup)
        parcel.writeString(creative)
        parcel.writeString(clickLabel)
        parcel.writeString(adid)
    }

    /**
     * Zero means the parcel carries no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Because the companion is named CREATOR, Kotlin exposes it as a static CREATOR field, which
     * the Parcelable mechanism looks up to unparcel this class.
     */
    companion object CREATOR : Parcelable.Creator<AdjustAttributionBean> {
        override fun createFromParcel(parcel: Parcel): AdjustAttributionBean {
            return AdjustAttributionBean(parcel)
        }

        override fun newArray(size: Int): Array<AdjustAttributionBean?> {
            return arrayOfNulls(size)
        }
    }
}
