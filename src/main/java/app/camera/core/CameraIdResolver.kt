package app.camera.core

import levels.CameraLevel

object CameraIdResolver {
    // the level's rank by what the camera can do, as camera2 orders them: LEGACY lowest, LEVEL_3 highest
    @JvmStatic
    fun resolve(level: CameraLevel): Int = when (level) {
        // The when has no else branch, so adding a CameraLevel entry fails to compile until it is
        // ranked here.
        CameraLevel.LEGACY -> 0
        CameraLevel.EXTERNAL -> 1
        CameraLevel.LIMITED -> 2
        CameraLevel.FULL -> 3
        CameraLevel.LEVEL_3 -> 4
    }
}
