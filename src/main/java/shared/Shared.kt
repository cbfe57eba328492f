/*
 * Stateless helpers. Validation walks the requested features in order and stops at the first one
 * whose needed use case the input lacks. Logging shortens tags before calling Log.
 */
package shared

import android.util.Log
import app.camera.core.MultiTypeAdapter
import camera.CameraUseCase
import camera.FeatureResolutionInput
import camera.VideoCaptureUseCase
import cameracore.CameraCharacteristicsProvider
import featurecore.Feature
import flows.SafeCollector
import metadata.ValidationException
import query.FeatureCombination

object StateFlowFactory {
    @JvmStatic
    fun create(initial: Any?): SafeCollector = SafeCollector(initial)
}

object FeatureSupportChecker {
    @JvmStatic
    fun isVideoCapture(useCase: CameraUseCase): Boolean = useCase is VideoCaptureUseCase
}

object FeatureValidator {
    // every feature of the combination needs one of the input's use cases that can carry it
    @JvmStatic
    fun validate(provider: CameraCharacteristicsProvider, input: FeatureResolutionInput, combination: FeatureCombination) {
        // An empty use-case list fails with IllegalArgumentException before any feature is
        // checked.
        require(input.useCases.isNotEmpty()) { "No use case to resolve features for" }
        for (feature in combination.features) {
            // Each element must be a Feature; anything else throws ClassCastException.
            val requirement = MultiTypeAdapter.resolveFeatureRequirement(feature as Feature, input.useCases)
            if (requirement != null) {
                // The first unmet requirement aborts validation, so later features go unreported.
                throw ValidationException("$feature needs ${requirement.useCase}")
            }
        }
    }
}

object Logger {
    // Log accepts tags of at most 23 characters
    @JvmStatic
    fun tagFor(tag: String): String = tag.take(23)

    @JvmStatic
    fun isLoggable(level: Int, tag: String): Boolean = Log.isLoggable(tag, level)

    @JvmStatic
    fun debug(tag: String, msg: String) {
        // debug and error shorten the tag first, so a 30-character tag logs under its first 23
        // characters.
        Log.d(tagFor(tag), msg)
    }

    @JvmStatic
    fun error(tag: String, msg: String, t: Throwable) {
        Log.e(tagFor(tag), msg, t)
    }
}
