/*
 * A location client carries its context and a settable error callback; LocationStatus asks the
 * system LocationManager whether location is on.
 */
package geolocation

import android.content.Context
import android.location.LocationManager
import errors.ErrorCallback

class LocationClient(val context: Context) {
    val listeners = Listeners()

    // the caller's callbacks
    class Listeners {
        var errorCallback: ErrorCallback? = null
    }
}

object LocationStatus {
    @JvmStatic
    fun isEnabled(context: Context): Boolean =
        (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).isLocationEnabled
}
