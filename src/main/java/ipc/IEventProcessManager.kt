/*
 * asInterface hands callers either the service's own stub or a Proxy. The Proxy writes the
 * interface token, the tag, a presence flag and then the parcelable, and sends them under a
 * transaction code; the stub's onTransact reads them back in that order and calls the
 * implementation. Both sides must agree on DESCRIPTOR, the codes and the write order.
 */
package ipc

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import com.cydelor.moblie.universal_track.bean.CommendData
import com.cydelor.moblie.universal_track.bean.EventData

/**
 * The event service's binder interface, written by hand in the shape an AIDL compiler gives:
 * the stub for the service, and a proxy for a caller in another process.
 */
interface IEventProcessManager : IInterface {
    fun trackEvent(eventChannelTag: String?, eventData: EventData?)
    fun exeCommend(commendChannelTag: String?, commendData: CommendData?)

    abstract class EventProcessStub : Binder(), IEventProcessManager {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            when (code) {
                INTERFACE_TRANSACTION -> reply?.writeString(DESCRIPTOR)
                TRANSACTION_TRACK_EVENT -> {
                    // Throws a SecurityException if the caller wrote a different interface token.
                    data.enforceInterface(DESCRIPTOR)
                    val tag = data.readString()
                    // The int written by the proxy says whether a parcelable follows; 0 means
                    // null.
                    val event = if (data.readInt() != 0) EventData.CREATOR.createFromParcel(data) else null
                    trackEvent(tag, event)
                    // Marks success in the reply so the proxy's readException returns normally.
                    reply?.writeNoException()
                }
                TRANSACTION_EXE_COMMEND -> {
                    data.enforceInterface(DESCRIPTOR)
                    val tag = data.readString()
                    val commend = if (data.readInt() != 0) CommendData.CREATOR.createFromParcel(data) else null
                    exeCommend(tag, commend)
                    reply?.writeNoException()
                }
                else -> return super.onTransact(code, data, reply, flags)
            }
            return true
        }

        // Lives in the caller's process and turns each method into one transact on the remote
        // binder.
        private class Proxy(private val remote: IBinder) : IEventProcessManager {
            override fun asBinder(): IBinder = remote

            override fun trackEvent(eventChannelTag: String?, eventData: EventData?) =
                call(TRANSACTION_TRACK_EVENT, eventChannelTag, eventData)

            override fun exeCommend(commendChannelTag: String?, commendData: CommendData?) =
                call(TRANSACTION_EXE_COMMEND, commendChannelTag, commendData)

            private fun call(code: Int, tag: String?, value: android.os.Parcelable?) {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    data.writeString(tag)
                    if (value != null) {
                        data.writeInt(1)
                        value.writeToParcel(data, 0)
                    } else {
                        data.writeInt(0)
                    }
                    // Flags 0 make the call synchronous, so it blocks until the service's
                    // onTransact returns.
                    remote.transact(code, data, reply, 0)
                    // Rethrows an exception recorded in the reply by the remote side.
                    reply.readException()
                } finally {
                    // Parcels come from a pool and must be recycled even when transact throws.
                    reply.recycle()
                    data.recycle()
                }
            }
        }

        companion object {
            const val DESCRIPTOR = "ipc.IEventProcessManager"
            /**
             * Codes must match on both sides: the proxy sends them and onTransact switches on
             * them.
             */
            const val TRANSACTION_TRACK_EVENT = FIRST_CALL_TRANSACTION
            const val TRANSACTION_EXE_COMMEND = FIRST_CALL_TRANSACTION + 1

            /** The local stub when in the same process, else a proxy; null for a null binder. */
            fun asInterface(obj: IBinder?): IEventProcessManager? {
                if (obj == null) return null
                val local = obj.queryLocalInterface(DESCRIPTOR)
                // In the same process the stub itself is returned, so calls skip parceling
                // entirely.
                return local as? IEventProcessManager ?: Proxy(obj)
            }
        }
    }
}
