/*
 * Immutable value holding a record flag plus nullable channelId and kolName strings. It can be
 * sent through a Parcel and compares by value. The Parcel constructor reads the boolean as a byte,
 * then the two strings, matching the order in writeToParcel.
 */
package com.lanrovo.trafficsource.net

import android.os.Parcel
import android.os.Parcelable

class SocialMediaInfo(
    val hasRecord: Boolean,
    val channelId: String?,
    val kolName: String?
) : Parcelable {
    /**
     * Any non-zero byte reads as true; writeToParcel writes only 1 or 0.
     */
    constructor(parcel: Parcel) : this(
        parcel.readByte() != 0.toByte(),
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Objects are equal when all three properties match, and two null strings count as matching.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SocialMediaInfo) return false

        if (hasRecord != other.hasRecord) return false
        if (channelId != other.channelId) return false
        if (kolName != other.kolName) return false

        return true
    }

    /**
     * Combines the same three properties as equals, so equal objects hash alike. Example:
     * hasRecord true with both strings null gives 1, then 31, then 961.
     */
    override fun hashCode(): Int {
        var result = if (hasRecord) 1 else 0
        result = 31 * result + (channelId?.hashCode() ?: 0)
        result = 31 * result + (kolName?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "SocialMediaInfo(hasRecord=$hasRecord, channelId=$channelId, kolName=$kolName)"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (hasRecord) 1 else 0)
        parcel.writeString(channelId)
        parcel.writeString(kolName)
    }

    companion object CREATOR : Parcelable.Creator<SocialMediaInfo> {
        override fun createFromParcel(parcel: Parcel): SocialMediaInfo {
            return SocialMediaInfo(parcel)
        }

        override fun newArray(size: Int): Array<SocialMediaInfo?> {
            return arrayOfNulls(size)
        }
    }


}
