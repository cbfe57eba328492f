/*
 * Lists the feature kinds; a stabilization config is a feature whose value is its mode.
 */
package features

import featurecore.Feature
import stabilization.StabilizationMode

enum class FeatureType { IMAGE_FORMAT, DYNAMIC_RANGE, FPS_RANGE, VIDEO_STABILIZATION, RECORDING_QUALITY }

class VideoStabilizationConfig(val mode: StabilizationMode) : Feature(FeatureType.VIDEO_STABILIZATION, mode)
