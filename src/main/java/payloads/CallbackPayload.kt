/*
 * A parcelable that writes only its nullable string and reports no special contents.
 */
package payloads

import android.os.Parcel
import android.os.Parcelable

class CallbackPayload(@JvmField val value: String?) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(value)
    }
}
