/*
 * Wraps a platform ImageReader. Sizes, format and surface pass straight through. Acquired images
 * are wrapped in the private Frame so they fit ImageProxy. The availability listener is rebound so
 * that it hops from the main looper to the caller's executor. Call release before close to stop
 * notifications.
 */
package camera

import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.view.Surface
import cameracore.DefaultDynamicRange
import imageinfo.ImageInfoSnapshot
import metadata.ImageInfoAdapter
import java.util.concurrent.Executor

class SurfaceImageReader(private val reader: ImageReader) {
    val width: Int get() = reader.width
    val height: Int get() = reader.height
    val surface: Surface get() = reader.surface

    fun getImageFormat(): Int = reader.imageFormat

    fun getFrameCount(): Int = reader.maxImages

    /**
     * When no frame is queued the reader returns null, and that null passes through instead of
     * being wrapped in a Frame.
     */
    fun acquireLatestImage(): ImageProxy? = reader.acquireLatestImage()?.let(::Frame)

    fun acquireNextImage(): ImageProxy? = reader.acquireNextImage()?.let(::Frame)

    // the reader's frames arrive on the main looper and the listener runs on the executor
    fun setOnImageAvailableListener(listener: ImageReader.OnImageAvailableListener, executor: Executor) {
        reader.setOnImageAvailableListener({ executor.execute { listener.onImageAvailable(it) } }, Handler(Looper.getMainLooper()))
    }

    // stops the listener
    fun release() {
        reader.setOnImageAvailableListener(null, null)
    }

    fun close() {
        reader.close()
    }

    private class Frame(private val image: Image) : ImageProxy {
        override val width: Int get() = image.width
        override val height: Int get() = image.height
        /**
         * Built anew on every read, with no tags and the default dynamic range; only the timestamp
         * comes from the image.
         */
        override val imageInfo: ImageInfoAdapter
            get() = ImageInfoAdapter(ImageInfoSnapshot(null, DefaultDynamicRange.DEFAULT, image.timestamp))

        override fun close() {
            image.close()
        }
    }
}
