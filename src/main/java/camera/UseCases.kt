package camera

import featurecore.Feature

/**
 * Open and empty; the use cases differ only by type, tested with is.
 */
open class CameraUseCase

class PreviewUseCase : CameraUseCase()

class ImageCaptureUseCase : CameraUseCase()

class ImageAnalysisUseCase : CameraUseCase()

class VideoCaptureUseCase : CameraUseCase()

// the use cases to bind and the features they already have
class FeatureResolutionInput(val useCases: List<CameraUseCase>, val features: Set<Feature>)
