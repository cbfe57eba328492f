/*
 * Shared camera types: a lookup of the feature values the camera supports, the default dynamic
 * range constant, and small callback and plane-reading interfaces.
 */
package cameracore

import android.hardware.camera2.params.DynamicRangeProfiles
import camera.ImageReaderProxy
import features.FeatureType
import java.nio.ByteBuffer

// what the camera reports it supports: the values of each feature type
class CameraCharacteristicsProvider(private val supported: Map<FeatureType, Set<Any?>>) {
    /**
     * A feature type with no entry, or a value missing from its set, yields false rather than
     * throwing.
     */
    fun supports(type: FeatureType, value: Any?): Boolean = supported[type]?.contains(value) == true
}

object DefaultDynamicRange {
    const val DEFAULT = DynamicRangeProfiles.STANDARD
}

interface ImageObserver {
    fun onError(t: Throwable)
    fun emit(data: Any?)
}

fun interface OnImageAvailableListener {
    fun onImageAvailable(reader: ImageReaderProxy)
}

interface PlaneAccess {
    fun getRowStride(): Int
    fun getPixelStride(): Int
    fun getPlaneBuffer(): ByteBuffer
}
