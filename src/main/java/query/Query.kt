/*
 * Use case kinds, and a set of features requested together that compares by value.
 */
package query

enum class UseCaseType { IMAGE_CAPTURE, PREVIEW, VIDEO_CAPTURE, IMAGE_ANALYSIS }

data class FeatureCombination(val features: Set<*>)
