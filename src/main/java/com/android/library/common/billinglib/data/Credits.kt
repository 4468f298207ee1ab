/*
 * Holds a credit balance and a free flag and makes them Parcelable, writing and reading the two
 * values as ints in a fixed order.
 */
package com.android.library.common.billinglib.data

import android.os.Parcel
import android.os.Parcelable

data class Credits(
    var currentCredits: Int,
    var free: Boolean
) : Parcelable {

    override fun describeContents() = 0

    /**
     * The order must match createFromParcel: the count goes first, then free as 1 or 0, and any
     * nonzero value reads back as true.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(currentCredits)
        out.writeInt(if (free) 1 else 0)
    }


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Credits> = Creator()
    }

    class Creator : Parcelable.Creator<Credits> {
        override fun createFromParcel(parcel: Parcel): Credits =
            Credits(parcel.readInt(), parcel.readInt() != 0)

        override fun newArray(size: Int): Array<Credits?> = arrayOfNulls(size)
    }
}
