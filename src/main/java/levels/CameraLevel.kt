/*
 * Maps the camera2 hardware level constants to enum entries, so a raw metadata value can be turned
 * back into a typed level.
 */
package levels

import android.hardware.camera2.CameraMetadata

// the camera's hardware levels, keyed by their INFO_SUPPORTED_HARDWARE_LEVEL values
enum class CameraLevel(val id: Int) {
    LIMITED(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED),
    FULL(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL),
    LEGACY(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY),
    LEVEL_3(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3),
    EXTERNAL(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL);

    companion object {
        /**
         * Searches the entries one by one; an id that matches no level, such as 9, throws
         * IllegalArgumentException.
         */
        @JvmStatic
        fun of(id: Int): CameraLevel =
            entries.firstOrNull { it.id == id } ?: throw IllegalArgumentException("Unknown camera level $id")
    }
}
