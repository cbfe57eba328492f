/*
 * An image-info view that exposes only the snapshot's timestamp, plus an exception type for failed
 * validation.
 */
package metadata

import imageinfo.ImageInfoSnapshot

class ImageInfoAdapter(private val snapshot: ImageInfoSnapshot) {
    val timestamp: Long get() = snapshot.timestamp
}

class ValidationException(message: String) : Exception(message)
