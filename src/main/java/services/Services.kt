package services

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import com.google.android.gms.common.internal.BaseGmsClient
import completion.ResultCompleter
import gmsclient.ServiceProxy

class ApiClient(private val remote: IBinder) : BaseGmsClient() {
    /**
     * Each call builds a new proxy over the same binder.
     */
    override fun getService(): Any = ServiceProxy(remote)
}

// completes the completer with the answer that the service sends to this binder
class ResultCallbackStub(type: Int, private val completer: ResultCompleter) : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // Any incoming call completes the completer with the first string in data; true marks it
        // handled.
        completer.setResult(data.readString())
        return true
    }
}
