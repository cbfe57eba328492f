/*
 * Stabilization modes; of these, only ON is expected to need video capture.
 */
package stabilization

enum class StabilizationMode { OFF, PREVIEW, ON }
