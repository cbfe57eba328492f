/*
 * Value type whose equality and hash cover the size, rect and rotation together.
 */
package camera

import android.graphics.Rect
import android.util.Size

data class SurfaceOutputConfig(val size: Size, val rect: Rect, val rotation: Int)
