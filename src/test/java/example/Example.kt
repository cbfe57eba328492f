/*
 * Walks an app through the adapter. It takes a frame from a wrapped image reader, resolves a
 * wanted feature group against what the camera supports, builds a content URI for a stored photo,
 * and makes one remote call whose answer arrives through a completer. Each step prints its result.
 */
package example

import android.app.Activity
import android.graphics.PixelFormat
import android.media.ImageReader
import android.os.Looper
import app.camera.core.MultiTypeAdapter
import camera.FeatureResolutionInput
import camera.PreviewUseCase
import camera.SurfaceImageReader
import cameracore.CameraCharacteristicsProvider
import completion.ResultCompleter
import featurecore.Feature
import features.FeatureType
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import remote.RemoteService
import requests.RequestPayload
import services.ApiClient
import java.io.File

// An app's use of the library, run under Robolectric: mvn -q test -Dtest=Example
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val reader = MultiTypeAdapter(SurfaceImageReader(ImageReader.newInstance(640, 480, PixelFormat.RGBA_8888, 2)), 0)
        val surface = reader.getSurface()!!
        surface.unlockCanvasAndPost(surface.lockCanvas(null))
        // Frames reach the reader through the main looper, so the looper must be idled before
        // acquiring, or the frame would be null.
        shadowOf(Looper.getMainLooper()).idle()
        val frame = reader.acquireLatestImage()!!
        println("frame: ${frame.width}x${frame.height}, timestamp ${frame.imageInfo.timestamp}")

        val camera = CameraCharacteristicsProvider(mapOf(FeatureType.FPS_RANGE to setOf(30)))
        // The camera lists only FPS 30, so HLG and 60 have no support entry.
        val wanted = arrayListOf(Feature(FeatureType.DYNAMIC_RANGE, "HLG"), Feature(FeatureType.FPS_RANGE, 60), Feature(FeatureType.FPS_RANGE, 30))
        val input = FeatureResolutionInput(listOf(PreviewUseCase()), emptySet())
        println("features: " + MultiTypeAdapter(camera, 0).resolveFeatureGroup(input, wanted, 0, emptyList<Any>()))

        val activity = Robolectric.buildActivity(Activity::class.java).get()
        // The space in shot 1.jpg comes out percent-encoded, and photos/shot 1.jpg maps under the
        // files root.
        println("uri: " + MultiTypeAdapter(activity, 0).getUriForFile(File(activity.filesDir, "photos/shot 1.jpg"), "app.camera.files"))

        val completer = ResultCompleter()
        MultiTypeAdapter(RequestPayload("location settings"), 0).accept(ApiClient(RemoteService()), completer)
        // get blocks until the service has answered on the callback binder and the completer is
        // set.
        println("remote result: " + completer.future.get())
    }
}
