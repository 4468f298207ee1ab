/*
 * Parcelable event record: a nullable integer type, a key and a Bundle of parameters. The parcel
 * order is dataType, bundle, key, which differs from the order the fields are declared in; both
 * parcel methods must keep that order. toString lists the type, the key and each bundle entry.
 */
package com.cydelor.moblie.universal_track.bean

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

/**
 * 通用Event数据
 */
open class EventData() : Parcelable {
    var dataType: Int? = null
    var eventKey: String? = null
    var eventData: Bundle?= null

    override fun toString(): String {

        val sb = StringBuilder()
        // Example: dataType 1, eventKey "k" and a bundle holding p=2 give "dataType : 1, eventKey
        // : k, p : 2,". A null dataType prints as "null".
        sb.append("dataType : ").append(dataType.toString()).append(",")
        sb.append(" eventKey : ").append(eventKey).append(",")
        eventData?.apply {
            keySet().forEach {
                sb.append(" $it : ")
                sb.append(get(it))
                sb.append(",")
            }
        }
        return sb.toString()
    }

    constructor(parcel: Parcel) : this() {
        // writeValue stores a type tag, so a null dataType comes back as null; the safe cast also
        // gives null if the stored value is not an Int.
        dataType = parcel.readValue(Int::class.java.classLoader) as? Int
        eventData = parcel.readBundle(Bundle::class.java.classLoader)
        eventKey = parcel.readString()
    }

    /**
     * This order (dataType, eventData, eventKey) must match the reads in the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(dataType)
        parcel.writeBundle(eventData)
        parcel.writeString(eventKey)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<EventData> {
        override fun createFromParcel(parcel: Parcel): EventData {
            return EventData(parcel)
        }

        override fun newArray(size: Int): Array<EventData?> {
            return arrayOfNulls(size)
        }
    }
}
