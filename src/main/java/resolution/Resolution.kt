package resolution

import featurecore.Feature
import query.FeatureCombination

interface FeatureGroupResolution

data class FeatureGroupSupported(val combination: FeatureCombination) : FeatureGroupResolution

/**
 * Private constructor, so INSTANCE is the only value and can be compared by identity.
 */
class FeatureGroupUnsupported private constructor() : FeatureGroupResolution {
    companion object {
        @JvmField
        val INSTANCE = FeatureGroupUnsupported()
    }
}

// the use case that a feature needs and that the use cases lack
data class UseCaseRequirement(val useCase: String, val feature: Feature)
