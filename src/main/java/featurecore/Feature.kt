package featurecore

import camera.FeatureResolutionInput
import cameracore.CameraCharacteristicsProvider
import features.FeatureType

// a feature type and the value asked for, such as a frame rate or a format
open class Feature(val featureType: FeatureType, val value: Any?) {
    fun isSupported(input: FeatureResolutionInput, provider: CameraCharacteristicsProvider): Boolean =
        provider.supports(featureType, value)

    /**
     * Reads as type(value), for example FPS_RANGE(30), which validation messages quote.
     */
    override fun toString(): String = "$featureType($value)"
}
