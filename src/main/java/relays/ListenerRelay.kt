package relays

import android.media.ImageReader
import camera.ImageReaderProxy
import cameracore.OnImageAvailableListener

// tells the caller's listener of each new frame, with the source reader
class ListenerRelay(
    private val source: ImageReaderProxy,
    private val listener: OnImageAvailableListener,
    type: Int
) : ImageReader.OnImageAvailableListener {
    override fun onImageAvailable(reader: ImageReader) {
        // Passes on the proxy, not the platform reader, so listeners only ever see
        // ImageReaderProxy.
        listener.onImageAvailable(source)
    }
}
