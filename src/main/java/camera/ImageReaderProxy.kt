/*
 * Abstracts an image reader, so callers can take frames and be notified on an executor without
 * touching the platform reader class.
 */
package camera

import android.view.Surface
import cameracore.OnImageAvailableListener
import java.util.concurrent.Executor

interface ImageReaderProxy {
    fun getWidth(): Int
    fun getHeight(): Int
    fun getImageFormat(): Int
    fun getFrameCount(): Int
    fun getSurface(): Surface?
    fun release()
    fun close()
    fun acquireLatestImage(): ImageProxy?
    fun acquireNextImage(): ImageProxy?
    fun setOnImageAvailableListener(listener: OnImageAvailableListener, executor: Executor)
}
