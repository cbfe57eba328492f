/*
 * Robolectric tests that pin down what each form of MultiTypeAdapter is expected to do. Each test
 * builds the adapter from different arguments, often a wrapped object plus an integer, and drives
 * the methods of that form against working framework shadows: preferences, the main looper,
 * LocationManager, binders and image readers. Several tests depend on order, such as idling the
 * main looper before checking listeners, or collecting state before and after a transition.
 */
package app.camera.core

import android.app.Activity
import android.graphics.PixelFormat
import android.graphics.Rect
import android.hardware.camera2.CameraMetadata
import android.location.LocationManager
import android.media.Image
import android.media.ImageReader
import android.os.Looper
import android.util.Log
import android.util.Size
import camera.FeatureResolutionInput
import camera.ImageAnalysisUseCase
import camera.ImageCaptureUseCase
import camera.ImageProxy
import camera.ImageReaderProxy
import camera.PreviewUseCase
import camera.SurfaceImageReader
import camera.VideoCaptureUseCase
import cameracore.CameraCharacteristicsProvider
import com.google.android.gms.location.LocationAvailability
import completion.ResultCompleter
import concurrent.Completer
import errors.ErrorCallback
import errors.ErrorCodes
import featurecore.Feature
import features.FeatureType
import features.VideoStabilizationConfig
import futures.FutureChain
import geolocation.LocationClient
import gmsclient.ServiceClient
import imageinfo.ImageInfoSnapshot
import kotlinx.coroutines.runBlocking
import metadata.ImageInfoAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import payloads.CallbackPayload
import query.FeatureCombination
import remote.RemoteService
import requests.RequestPayload
import resolution.FeatureGroupSupported
import resolution.FeatureGroupUnsupported
import resolution.UseCaseRequirement
import sequencing.ConcurrentSequencer
import sequencing.FutureState
import services.ApiClient
import stabilization.StabilizationMode
import state.ValueHolder
import streams.StreamCollector
import typeinfo.ClassRef
import windowtracker.WindowLayout
import windowtracker.WindowTracker
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class MultiTypeAdapterTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun restoredPreferencesAreClearedOnFirstStartOnly() {
        val preferences = context.getSharedPreferences("com.google.android.gms.appid", 0)
        preferences.edit().putString("token", "restored").commit()
        // The first adapter built from a context is expected to empty this preference file
        // entirely.
        MultiTypeAdapter(context)
        assertTrue(preferences.all.isEmpty())
        preferences.edit().putString("token", "new").commit()
        // A second construction must keep the new token, so the clearing happens only on the first
        // construction.
        MultiTypeAdapter(context)
        assertEquals("new", preferences.getString("token", null))
    }

    @Test
    fun surfaceOutputConfigsCompareByValueAndTextsFollowTheirFormats() {
        // Built from a size, a rect and a rotation, the config must compare by value, so equal
        // parts give equal objects and equal hashes.
        val config = MultiTypeAdapter(Size(4, 3), Rect(0, 0, 4, 3), 90)
        assertEquals(config, MultiTypeAdapter(Size(4, 3), Rect(0, 0, 4, 3), 90))
        assertEquals(config.hashCode(), MultiTypeAdapter(Size(4, 3), Rect(0, 0, 4, 3), 90).hashCode())
        // Only the rotation differs, 90 against 0, and that alone must make the configs unequal.
        assertNotEquals(config, MultiTypeAdapter(Size(4, 3), Rect(0, 0, 4, 3), 0))
        // The two-integer form renders as a bracketed result around the first value; the 17 does
        // not appear in the text.
        assertEquals("[Result: <Value: 5>]", MultiTypeAdapter(5, 17).toString())
        // The pair formatter puts fixed markers around and between both strings: a and b give
        // a|T|b|*.
        assertEquals("a|T|b|*", MultiTypeAdapter.formatPair("a", "b"))
    }

    @Test
    fun stateFlowEmitsPendingThenCreated(): Unit = runBlocking {
        // Built from a sequencer, the adapter exposes a state that starts at PENDING.
        val adapter = MultiTypeAdapter(ConcurrentSequencer())
        val states = ArrayList<Any?>()
        val collector = object : StreamCollector {
            override suspend fun emit(value: Any?) {
                states.add(value)
            }
        }
        // Each collect emits the current state once, so collecting before and after the transition
        // records two states in order.
        adapter.collect(collector)
        adapter.transitionToCreated()
        adapter.collect(collector)
        assertEquals(listOf(FutureState.PENDING, FutureState.CREATED), states)
        // The adapter's value is the atomic holder. Forcing it to CREATING through the shared
        // updater must make the next transition throw NullPointerException.
        atomics.AtomicRef.UPDATER.set(adapter.value as atomics.AtomicRef, FutureState.CREATING)
        assertThrows(NullPointerException::class.java) { adapter.transitionToCreated() }
    }

    @Test
    fun emitKeepsTheLastValue() {
        val adapter = MultiTypeAdapter()
        // With no arguments the adapter feeds a ValueHolder, which keeps only the latest emitted
        // value.
        adapter.emit("first")
        adapter.emit("second")
        assertEquals("second", (adapter.value as ValueHolder).value)
    }

    @Test
    fun completionCallbacksCompleteTheCompleterOrCloseTheImage() {
        val succeeded = Completer()
        // With a completer and type 0, onSuccess completes the future with the result, and fail
        // completes it exceptionally.
        MultiTypeAdapter(succeeded, 0).onSuccess("done")
        assertEquals("done", succeeded.future.get())
        val failed = Completer()
        MultiTypeAdapter(failed, 0).fail(IOException())
        assertTrue(failed.future.isCompletedExceptionally)
        var closed = false
        val image = object : ImageProxy {
            override val width = 1
            override val height = 1
            override val imageInfo = ImageInfoAdapter(ImageInfoSnapshot(null, 1, 0))
            override fun close() {
                closed = true
            }
        }
        // With an image and type 11, success leaves the image open; only failure closes it.
        MultiTypeAdapter(image, 11).onSuccess(null)
        assertFalse(closed)
        MultiTypeAdapter(image, 11).fail(IOException())
        assertTrue(closed)
    }

    @Test
    fun completerIsHandedOverOnce() {
        val adapter = MultiTypeAdapter(FutureChain(), 0)
        // The first setCompleter hands the completer to the chain and returns a description that
        // begins with FutureChain[.
        assertTrue((adapter.setCompleter(Completer()) as String).startsWith("FutureChain["))
        // A second call must throw with this exact message, so a chain only ever takes one
        // completer.
        val error = assertThrows(IllegalStateException::class.java) { adapter.setCompleter(Completer()) }
        assertEquals("The result can only set once!", error.message)
    }

    @Test
    fun observerErrorIsLoggedUnderAnAcceptedTag() {
        val error = IllegalStateException("broken")
        // The no-argument adapter's onError must log exactly once, at ERROR level, with the same
        // throwable.
        MultiTypeAdapter().onError(error)
        // The expected tag has exactly 23 characters, the same limit that Logger.tagFor cuts tags
        // to.
        val entry = ShadowLog.getLogsForTag("ObserverToConsumerAdapt").single()
        assertEquals(Log.ERROR, entry.type)
        assertSame(error, entry.throwable)
    }

    @Test
    fun locationStateCallsBackOnlyWhenLocationIsOff() {
        val client = LocationClient(context)
        val codes = ArrayList<Int>()
        client.listeners.errorCallback = ErrorCallback { codes.add(it) }
        val locationManager = shadowOf(context.getSystemService(LocationManager::class.java))
        // With location off, status 1000 must report the disabled code, while 999 reports nothing.
        locationManager.setLocationEnabled(false)
        MultiTypeAdapter(LocationAvailability(1000), 0).notifyLocationState(client)
        MultiTypeAdapter(LocationAvailability(999), 0).notifyLocationState(client)
        locationManager.setLocationEnabled(true)
        // Once location is on, even status 1000 stays silent, so the list holds exactly one code.
        MultiTypeAdapter(LocationAvailability(1000), 0).notifyLocationState(client)
        assertEquals(listOf(ErrorCodes.locationServicesDisabled), codes)
    }

    @Test
    fun remoteCallsReachTheServiceAndComplete() {
        val service = RemoteService()
        val sent = ResultCompleter()
        // With a callback payload and type 14, accept sends the payload through the service
        // client; the service keeps it, and the completer finishes with null.
        MultiTypeAdapter(CallbackPayload("ping"), 14).accept(ServiceClient(service), sent)
        assertEquals("ping", service.received.single().value)
        assertNull(sent.future.get())
        val answered = ResultCompleter()
        // With a request payload and type 0, accept goes through the API client; the service
        // answers on a callback binder, and the completer is expected to get that text.
        MultiTypeAdapter(RequestPayload("query"), 0).accept(ApiClient(service), answered)
        assertEquals("result of query", answered.future.get())
    }

    @Test
    fun planeAccessReadsThePlane() {
        val buffer = ByteBuffer.allocate(4)
        val plane = object : Image.Plane() {
            override fun getRowStride() = 8
            override fun getPixelStride() = 2
            override fun getBuffer() = buffer
        }
        // Built from a plane, the adapter returns its row stride, its pixel stride and the very
        // same buffer.
        val adapter = MultiTypeAdapter(plane, 0)
        assertEquals(8, adapter.getRowStride())
        assertEquals(2, adapter.getPixelStride())
        assertSame(buffer, adapter.getPlaneBuffer())
    }

    @Test
    fun imageReaderHandsOnPostedFrames() {
        // Wraps a reader that holds two images; before any frame is posted, acquireLatestImage
        // returns null.
        val adapter = MultiTypeAdapter(SurfaceImageReader(ImageReader.newInstance(4, 3, PixelFormat.RGBA_8888, 2)), 0)
        assertNull(adapter.acquireLatestImage())
        val notified = ArrayList<ImageReaderProxy>()
        // Runnable::run calls the listener on the delivering thread, so the list is complete once
        // the looper has been idled.
        adapter.setOnImageAvailableListener({ notified.add(it) }, Runnable::run)
        val surface = adapter.getSurface()!!
        // Two posted frames must give two notifications, and each one passes the adapter itself
        // rather than the inner reader.
        surface.unlockCanvasAndPost(surface.lockCanvas(null))
        surface.unlockCanvasAndPost(surface.lockCanvas(null))
        // Frames are delivered through the main looper, so nothing is notified until it is idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(adapter, adapter), notified)
        val frame = adapter.acquireLatestImage()!!
        assertEquals(Size(4, 3), Size(frame.width, frame.height))
        // The latest of the two frames is expected to carry timestamp 2.
        assertEquals(2L, frame.imageInfo.timestamp)
        // After release, a further posted frame must not reach the listener, so the count stays at
        // 2.
        adapter.release()
        surface.unlockCanvasAndPost(surface.lockCanvas(null))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, notified.size)
    }

    @Test
    fun featureRequirementNamesTheMissingUseCase() {
        val format = Feature(FeatureType.IMAGE_FORMAT, 256)
        // An image format needs image capture: it is met with ImageCaptureUseCase, and otherwise
        // the requirement names IMAGE_CAPTURE.
        assertNull(MultiTypeAdapter.resolveFeatureRequirement(format, listOf(ImageCaptureUseCase())))
        assertEquals(UseCaseRequirement("IMAGE_CAPTURE", format), MultiTypeAdapter.resolveFeatureRequirement(format, listOf(PreviewUseCase())))
        // A dynamic range is met by video capture, and without it the requirement text joins both
        // acceptable names with or.
        val hdr = Feature(FeatureType.DYNAMIC_RANGE, "HLG")
        assertNull(MultiTypeAdapter.resolveFeatureRequirement(hdr, listOf(VideoCaptureUseCase())))
        assertEquals("PREVIEW or VIDEO_CAPTURE", MultiTypeAdapter.resolveFeatureRequirement(hdr, listOf(ImageAnalysisUseCase()))?.useCase)
        val analysisOnly = listOf(ImageAnalysisUseCase())
        // Stabilization depends on its mode: only ON needs VIDEO_CAPTURE, while PREVIEW and OFF
        // pass with analysis alone.
        assertNull(MultiTypeAdapter.resolveFeatureRequirement(VideoStabilizationConfig(StabilizationMode.PREVIEW), analysisOnly))
        assertEquals("VIDEO_CAPTURE", MultiTypeAdapter.resolveFeatureRequirement(VideoStabilizationConfig(StabilizationMode.ON), analysisOnly)?.useCase)
        assertNull(MultiTypeAdapter.resolveFeatureRequirement(VideoStabilizationConfig(StabilizationMode.OFF), analysisOnly))
    }

    @Test
    fun featureGroupKeepsEarlierSupportedFeatures() {
        // The camera supports FPS 30 and 60 and image format 256, and has no dynamic range entry
        // at all.
        val provider = CameraCharacteristicsProvider(mapOf(FeatureType.FPS_RANGE to setOf(30, 60), FeatureType.IMAGE_FORMAT to setOf(256)))
        val adapter = MultiTypeAdapter(provider, 0)
        val fps30 = Feature(FeatureType.FPS_RANGE, 30)
        val features = arrayListOf(fps30, Feature(FeatureType.DYNAMIC_RANGE, "HLG"), Feature(FeatureType.FPS_RANGE, 60), Feature(FeatureType.IMAGE_FORMAT, 256))
        val preview = FeatureResolutionInput(listOf(PreviewUseCase()), emptySet())
        // The expected group holds fps30 alone: HLG has no provider entry, format 256 needs image
        // capture, and the supported 60 is left out as well.
        assertEquals(FeatureGroupSupported(FeatureCombination(setOf(fps30))), adapter.resolveFeatureGroup(preview, features, 0, emptyList<Any>()))
        val noUseCase = FeatureResolutionInput(emptyList(), emptySet())
        // With no use cases and no features, the result must be the shared unsupported instance,
        // checked by identity.
        assertSame(FeatureGroupUnsupported.INSTANCE, adapter.resolveFeatureGroup(noUseCase, arrayListOf<Any>(), 0, emptyList<Any>()))
    }

    @Test
    fun createFromIdRanksTheCameraLevel() {
        // FULL's camera2 constant must give 3, which is FULL's rank in CameraIdResolver.
        assertEquals(3, MultiTypeAdapter.createFromId(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL).value)
        // 9 matches no hardware level, so creation must throw IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { MultiTypeAdapter.createFromId(9) }
    }

    @Test
    fun windowLayoutListenerGetsLayoutsUntilUnregistered() {
        val tracker = WindowTracker()
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val layouts = ArrayList<Any>()
        // Built from a class loader, the adapter registers a layout listener on the tracker and
        // returns a subscription; one layout arrives right away.
        val subscription = MultiTypeAdapter(javaClass.classLoader, 0)
            .registerWindowLayoutListener(tracker, ClassRef(WindowLayout::class.java), activity) { layouts.add(it) }
        assertTrue(layouts.single() is WindowLayout)
        subscription.unsubscribe()
        // A later registration on the tracker must not reach the unsubscribed callback, so the
        // count stays at 1.
        tracker.addWindowLayoutInfoListener(activity) {}
        assertEquals(1, layouts.size)
    }

    @Test
    fun uriForFileUsesTheMostSpecificRoot() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val adapter = MultiTypeAdapter(activity, 0)
        // The file lies under filesDir, so the files root is used and the space is
        // percent-encoded: sub/a b.txt becomes files/sub/a%20b.txt.
        val uri = adapter.getUriForFile(File(activity.filesDir, "sub/a b.txt"), "app.files")
        assertEquals("content://app.files/files/sub/a%20b.txt", uri.toString())
        // A file under no known root must be rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { adapter.getUriForFile(File("/elsewhere/a.txt"), "app.files") }
    }
}
