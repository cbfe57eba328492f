/*
 * ServiceProxy binds a remote binder to one fixed interface descriptor, and ServiceClient builds a
 * new proxy on each call.
 */
package gmsclient

import android.os.IBinder
import binder.BinderProxyBase

class ServiceProxy(remote: IBinder) : BinderProxyBase(remote, DESCRIPTOR) {
    companion object {
        const val DESCRIPTOR = "gmsclient.IService"
    }
}

class ServiceClient(private val remote: IBinder) {
    fun getService(): ServiceProxy = ServiceProxy(remote)
}
