package camera

import android.util.Size
import metadata.ImageInfoAdapter

/**
 * AutoCloseable, so a use block closes the image.
 */
interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val imageInfo: ImageInfoAdapter

    override fun close()
}

// answers with the given size and info, and closes the image it holds
class ImageProxyHolder(private val image: ImageProxy, size: Size, override val imageInfo: ImageInfoAdapter) : ImageProxy {
    /**
     * Width and height come from the given size, not from the wrapped image.
     */
    override val width = size.width
    override val height = size.height

    override fun close() {
        image.close()
    }
}
