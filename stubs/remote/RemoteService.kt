// Stand-in for the remote Google Play service (outside code, not fetched): a local Binder that takes
// code 1 (keeps the CallbackPayload it read) and code 63 (answers the callback binder with a result
// made from the RequestPayload).
package remote

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import gmsclient.ServiceProxy
import payloads.CallbackPayload
import requests.RequestPayload

class RemoteService : Binder() {
    val received = ArrayList<CallbackPayload>()

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        data.enforceInterface(ServiceProxy.DESCRIPTOR)
        when (code) {
            1 -> if (data.readInt() != 0) received.add(CallbackPayload(data.readString()))
            63 -> {
                val request = if (data.readInt() != 0) RequestPayload(data.readString()) else null
                val callback: IBinder = data.readStrongBinder()
                data.readString()
                val answer = Parcel.obtain()
                answer.writeString("result of ${request?.value}")
                try {
                    callback.transact(1, answer, null, FLAG_ONEWAY)
                } finally {
                    answer.recycle()
                }
            }
            else -> return false
        }
        reply?.writeNoException()
        return true
    }
}
