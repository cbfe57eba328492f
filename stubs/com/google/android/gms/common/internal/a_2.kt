// Stand-in for Google Play services' client base class a_2 (outside code, not fetched): only j(), the client's service interface.
package com.google.android.gms.common.internal

abstract class a_2 {
    abstract fun j(): Any
}
