package binder

import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable

// calls the remote service's interface over its binder
open class BinderProxyBase(@JvmField val remote: IBinder, private val descriptor: String) {
    fun obtainRequest(): Parcel {
        val parcel = Parcel.obtain()
        // The interface token must be written before any argument goes into the parcel.
        parcel.writeInterfaceToken(descriptor)
        return parcel
    }

    // a two-way call that throws what the service answered with, and recycles both parcels
    fun transactData(data: Parcel, code: Int) {
        val reply = Parcel.obtain()
        try {
            remote.transact(code, data, reply, 0)
            // Rethrows an exception the service wrote into the reply; a normal reply adds nothing.
            reply.readException()
        } finally {
            // The caller's data parcel is recycled as well, so it must not be used after this
            // call.
            data.recycle()
            reply.recycle()
        }
    }
}

object ParcelCodec {
    // a 1 and the parcelable's fields, or a 0 for null
    @JvmStatic
    fun writeParcelable(parcel: Parcel, value: Parcelable?) {
        if (value == null) {
            // The leading 0 or 1 tells the reading side whether fields follow.
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            value.writeToParcel(parcel, 0)
        }
    }
}
