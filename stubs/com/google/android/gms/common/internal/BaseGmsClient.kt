// Stand-in for Google Play services' client base class BaseGmsClient (outside code, not fetched): only getService(), the client's service interface.
package com.google.android.gms.common.internal

abstract class BaseGmsClient {
    abstract fun getService(): Any
}
