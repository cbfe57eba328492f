// Stand-in for Google Play services' LocationAvailability (outside code, not fetched): only the field locationStatus that the library reads.
package com.google.android.gms.location

class LocationAvailability(@JvmField val locationStatus: Int)
