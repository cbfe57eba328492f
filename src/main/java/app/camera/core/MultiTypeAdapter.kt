/*
 * Packs many unrelated behaviours into one class: the integer _type picks the behaviour and the
 * untyped value field holds its state. Each constructor sets both fields together, and every
 * method casts value to the type its own interface needs. A method therefore works only on an
 * instance built for that behaviour, and fails with ClassCastException otherwise. The behaviours
 * cover image-reader delegation that wraps acquired images, completer and callback plumbing,
 * binder requests, and recursive feature-group resolution. They also include content Uri building
 * from configured roots and reflective window-layout listener registration.
 */
package app.camera.core

import support.EditTextHelper

import sequencing.ConcurrentSequencer
import sequencing.FutureState

import collectors.ListenerAdapter

import callbacks.ClientListener
import callbacks.ResultSink

import payloads.CallbackPayload

import camera.CameraUseCase
import camera.FeatureResolutionInput
import camera.ImageAnalysisUseCase
import camera.ImageCaptureUseCase
import camera.ImageProxy
import camera.ImageProxyHolder
import camera.ImageReaderProxy
import camera.PreviewUseCase
import camera.SurfaceImageReader
import camera.SurfaceOutputConfig

import features.FeatureType
import features.VideoStabilizationConfig

import featurecore.Feature

import query.FeatureCombination
import query.UseCaseType

import resolution.FeatureGroupResolution
import resolution.FeatureGroupSupported
import resolution.FeatureGroupUnsupported
import resolution.UseCaseRequirement

import cameracore.CameraCharacteristicsProvider
import cameracore.DefaultDynamicRange
import cameracore.ImageObserver
import cameracore.OnImageAvailableListener
import cameracore.PlaneAccess

import futures.FutureChain
import futures.ResultCallback

import services.ApiClient
import services.ResultCallbackStub

import shared.FeatureSupportChecker
import shared.FeatureValidator
import shared.Logger
import shared.StateFlowFactory

import flows.SafeCollector

import completion.ResultCompleter

import concurrent.Completer
import concurrent.CompleterResolver

import streams.Flowable
import streams.StreamCollector

import levels.CameraLevel

import stabilization.StabilizationMode

import metadata.ImageInfoAdapter
import metadata.ValidationException

import imageinfo.ImageInfoSnapshot

import relays.ListenerRelay

import state.ValueHolder

import util.ValueConsumer

import geolocation.LocationClient
import geolocation.LocationStatus

import errors.ErrorCodes

import atomics.AtomicRef

import fileprovider.RootMapping
import fileprovider.RootPaths

import binder.ParcelCodec

import gmsclient.ServiceClient
import gmsclient.ServiceProxy

import windowcompat.ConsumerHandler
import windowcompat.ConsumerSubscription

import typeinfo.ClassRef

import consumers.LayoutConsumer

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Rect
import android.media.Image
import android.net.Uri
import android.os.IBinder
import android.os.Parcel
import android.util.Log
import android.util.Size
import android.view.Surface
import android.widget.EditText

import com.google.android.gms.location.LocationAvailability

import java.io.File
import java.io.IOException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.concurrent.Executor

class MultiTypeAdapter : Flowable, ImageReaderProxy,
    ResultCallback, ResultSink, ImageObserver, PlaneAccess, CompleterResolver, ClientListener {

    // selects which of the merged behaviours this instance has
    @JvmField
    val _type: Int

    /**
     * Holds the state for the selected behaviour. Its runtime type must match the cast in every
     * method that is called on this instance, so constructor, _type and callers have to agree.
     */
    @JvmField
    var `value`: Any? = null

    /**
     * Leaves value null. Only methods that never read value, such as onError, are usable until the
     * public field is assigned.
     */
    constructor(type: Int) {
        _type = type
    }

    constructor(value: Any?, type: Int) {
        _type = type
        this.`value` = value
    }

    /**
     * The no-argument form always yields type 5 with a fresh ValueHolder of its own.
     */
    constructor() {
        _type = 5
        `value` = ValueHolder()
    }

    /**
     * Stores the preferences and clears them once, the first time a marker file is created in the
     * no-backup directory while the preferences already hold entries. That directory is excluded
     * from Android backup, so a missing marker next to existing preferences indicates restored
     * data.
     */
    constructor(context: Context) {
        _type = 26
        val sharedPreferences: SharedPreferences = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        `value` = sharedPreferences
        val file = File(context.noBackupFilesDir, "com.google.android.gms.appid-no-backup")
        // When the marker already exists, nothing is read or cleared. When createNewFile returns
        // false because another caller created the file first, nothing is cleared either.
        if (!file.exists()) {
            try {
                if (file.createNewFile()) {
                    // The emptiness check and the clear lock on this adapter. commit() writes
                    // synchronously, so the clear is persisted before the constructor returns.
                    val empty = synchronized(this) {
                        sharedPreferences.all.isEmpty()
                    }
                    if (!empty) {
                        Log.i("FirebaseMessaging", "App restored, clearing state")
                        synchronized(this) {
                            sharedPreferences.edit().clear().commit()
                        }
                    }
                }
            } catch (e: IOException) {
                // A failure to create the file is only logged, and the preferences are left as they are.
                if (Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
                    Log.d("FirebaseMessaging", "Error creating file in no backup dir: " + e.message)
                }
            }
        }
    }

    /**
     * Type 12 keeps a SurfaceOutputConfig, and equals, hashCode and toString delegate to it. Two
     * such adapters with equal configs therefore compare equal and hash alike.
     */
    constructor(size: Size, rect: Rect, rotation: Int) {
        _type = 12
        `value` = SurfaceOutputConfig(size, rect, rotation)
    }

    constructor(concurrentSequencer: ConcurrentSequencer) {
        _type = 1
        // The state flow starts at PENDING.
        `value` = StateFlowFactory.create(FutureState.PENDING)
    }

    constructor(text: EditText) {
        _type = 13
        `value` = EditTextHelper(text)
    }

    /**
     * Only logs. It never touches value, so it works for any type.
     */
    override fun onError(t: Throwable) {
        Logger.error("ObserverToConsumerAdapter", "Unexpected error in Observable", t)
    }

    /**
     * Type 11 ignores success. Every other type completes its Completer. If set itself throws,
     * that throwable goes to setException on the same completer, so the failure is reported
     * through it rather than escaping to the caller.
     */
    override fun onSuccess(result: Any?) {
        when (_type) {
            11 -> {}
            else -> {
                val completer = `value` as Completer
                try {
                    completer.set(result)
                } catch (e: Throwable) {
                    completer.setException(e)
                }
            }
        }
    }

    /**
     * For type 11, value is an ImageProxy, which is closed here so the image is released when the
     * chained work fails.
     */
    override fun fail(throwable: Throwable) {
        when (_type) {
            11 -> (`value` as ImageProxy).close()
            else -> (`value` as Completer).setException(throwable)
        }
    }

    /**
     * Runs under the client's lock. It reports the disabled-services error only when the status
     * code is at or above 1000 and location is switched off for the client's context; otherwise it
     * does nothing.
     */
    override fun notifyLocationState(client: Any?) {
        val locationClient = client as LocationClient
        val availability = `value` as LocationAvailability
        synchronized(locationClient) {
            if (availability.locationStatus >= 1000 && !LocationStatus.isEnabled(locationClient.context)) {
                locationClient.listeners.errorCallback?.onError(ErrorCodes.locationServicesDisabled)
            }
        }
    }

    override fun accept(client: Any?, completer: Any?) {
        val resultCompleter = completer as ResultCompleter
        when (_type) {
            14 -> {
                // Type 14 sends a one-way transaction with code 1. The completer is
                // resolved with null as soon as the call is sent; it does not wait for a reply
                // from the service.
                val proxy = (client as ServiceClient).getService()
                val payload = `value` as CallbackPayload
                val parcel: Parcel = proxy.obtainRequest()
                ParcelCodec.writeParcelable(parcel, payload)
                try {
                    proxy.remote.transact(1, parcel, null, IBinder.FLAG_ONEWAY)
                } finally {
                    // The parcel is recycled even when transact throws. In that case setResult
                    // below is never reached, and the exception propagates to the caller.
                    parcel.recycle()
                }
                resultCompleter.setResult(null)
            }
            else -> {
                // The request parcel is written in a fixed order: payload, then a binder stub that
                // wraps the completer, then a null string. The receiving side reads in the same
                // order. The completer is passed to the stub and is not set in this method.
                val apiClient = client as ApiClient
                val payload = `value` as requests.RequestPayload
                val service = apiClient.getService() as ServiceProxy
                val resultWrapper = ResultCallbackStub(0, resultCompleter)
                val parcel: Parcel = service.obtainRequest()
                ParcelCodec.writeParcelable(parcel, payload)
                parcel.writeStrongBinder(resultWrapper)
                parcel.writeString(null)
                service.transactData(parcel, 63)
            }
        }
    }

    /**
     * The three plane accessors require value to be an Image.Plane and return its fields as they
     * stand.
     */
    override fun getRowStride(): Int {
        return (`value` as Image.Plane).rowStride
    }

    override fun getPixelStride(): Int {
        return (`value` as Image.Plane).pixelStride
    }

    override fun getPlaneBuffer(): ByteBuffer {
        return (`value` as Image.Plane).buffer
    }

    /**
     * From here to setOnImageAvailableListener, every method requires value to be a
     * SurfaceImageReader and forwards to it.
     */
    override fun getWidth(): Int {
        return (`value` as SurfaceImageReader).width
    }

    override fun getHeight(): Int {
        return (`value` as SurfaceImageReader).height
    }

    override fun getImageFormat(): Int {
        return (`value` as SurfaceImageReader).getImageFormat()
    }

    override fun getFrameCount(): Int {
        return (`value` as SurfaceImageReader).getFrameCount()
    }

    override fun getSurface(): Surface? {
        return (`value` as SurfaceImageReader).surface
    }

    override fun release() {
        (`value` as SurfaceImageReader).release()
    }

    override fun close() {
        (`value` as SurfaceImageReader).close()
    }

    /**
     * A null image from the reader passes through as null. Otherwise the image is wrapped by
     * wrapImageProxy.
     */
    override fun acquireLatestImage(): ImageProxy? {
        return wrapImageProxy((`value` as SurfaceImageReader).acquireLatestImage())
    }

    override fun acquireNextImage(): ImageProxy? {
        return wrapImageProxy((`value` as SurfaceImageReader).acquireNextImage())
    }

    /**
     * The caller's listener is not registered directly. The reader gets a ListenerRelay that holds
     * both this adapter and the listener.
     */
    override fun setOnImageAvailableListener(listener: OnImageAvailableListener, executor: Executor) {
        (`value` as SurfaceImageReader).setOnImageAvailableListener(ListenerRelay(this, listener, 5), executor)
    }

    companion object {
        @JvmStatic
        fun wrapImageProxy(imageProxy: ImageProxy?): ImageProxyHolder? {
            if (imageProxy == null) {
                return null
            }
            return ImageProxyHolder(
                imageProxy,
                Size(imageProxy.width, imageProxy.height),
                ImageInfoAdapter(ImageInfoSnapshot(null, DefaultDynamicRange.DEFAULT, imageProxy.imageInfo.timestamp))
            )
        }

        @JvmStatic
        fun formatPair(first: String, second: String): String {
            // For example, ("a", "b") gives "a|T|b|*".
            return first + "|T|" + second + "|*"
        }

        // returns the use case a feature needs when none of the given use cases provides it
        @JvmStatic
        fun resolveFeatureRequirement(feature: Feature, useCases: List<CameraUseCase>): UseCaseRequirement? {
            // Video capture is detected through FeatureSupportChecker rather than a type check, so
            // it also counts toward the preview-or-video and streaming flags.
            val hasImageCapture = useCases.any { it is ImageCaptureUseCase }
            val hasPreviewOrVideo = useCases.any { it is PreviewUseCase || FeatureSupportChecker.isVideoCapture(it) }
            val hasStreamingUseCase = useCases.any {
                it is PreviewUseCase || it is ImageAnalysisUseCase || FeatureSupportChecker.isVideoCapture(it)
            }
            val hasVideoCapture = useCases.any { FeatureSupportChecker.isVideoCapture(it) }
            // The when must cover every FeatureType. For example, FPS_RANGE with only an
            // ImageCaptureUseCase yields a requirement naming PREVIEW, VIDEO_CAPTURE and
            // IMAGE_ANALYSIS joined by " or ".
            val requiredUseCase: String? = when (feature.featureType) {
                FeatureType.IMAGE_FORMAT ->
                    if (hasImageCapture) null else UseCaseType.IMAGE_CAPTURE.toString()
                FeatureType.DYNAMIC_RANGE ->
                    if (hasPreviewOrVideo) null else "${UseCaseType.PREVIEW} or ${UseCaseType.VIDEO_CAPTURE}"
                FeatureType.FPS_RANGE ->
                    if (hasStreamingUseCase) null
                    else "${UseCaseType.PREVIEW} or ${UseCaseType.VIDEO_CAPTURE} or ${UseCaseType.IMAGE_ANALYSIS}"
                // Stabilization modes other than PREVIEW and ON never produce a requirement.
                FeatureType.VIDEO_STABILIZATION -> when ((feature as VideoStabilizationConfig).mode) {
                    StabilizationMode.PREVIEW ->
                        if (hasStreamingUseCase) null
                        else "${UseCaseType.PREVIEW} or ${UseCaseType.VIDEO_CAPTURE} or ${UseCaseType.IMAGE_ANALYSIS}"
                    StabilizationMode.ON ->
                        if (hasVideoCapture) null else UseCaseType.VIDEO_CAPTURE.toString()
                    else -> null
                }
                FeatureType.RECORDING_QUALITY ->
                    if (hasVideoCapture) null else UseCaseType.VIDEO_CAPTURE.toString()
            }
            if (requiredUseCase != null) {
                return UseCaseRequirement(requiredUseCase, feature)
            }
            return null
        }

        @JvmStatic
        fun createFromId(id: Int): MultiTypeAdapter {
            // Builds a type-0 adapter whose value is whatever CameraIdResolver returns for the
            // level derived from the id.
            return MultiTypeAdapter(CameraIdResolver.resolve(CameraLevel.of(id)), 0)
        }
    }

    /**
     * Requires a SafeCollector in value. The caller's collector is wrapped in a ListenerAdapter
     * before collection.
     */
    override suspend fun collect(collector: StreamCollector) {
        (`value` as SafeCollector).collect(ListenerAdapter(collector, 0))
    }

    fun transitionToCreated() {
        val state = `value` as AtomicRef
        // getAndSet stores CREATED and returns the previous state in one atomic step, so
        // concurrent callers each see a distinct prior value.
        if (AtomicRef.UPDATER.getAndSet(state, FutureState.CREATED) == FutureState.CREATING) {
            throw NullPointerException()
        }
    }

    /**
     * Forwards every emitted item unchanged to the stored ValueConsumer.
     */
    override fun emit(data: Any?) {
        (`value` as ValueConsumer).accept(data)
    }

    // never completes normally
    suspend fun awaitState() {
        throw NullPointerException()
    }

    @Throws(ClassNotFoundException::class)
    fun getConsumerClass(): Class<*> {
        // Loading through the stored ClassLoader makes the proxy interface and the reflected
        // method signatures resolve from the same loader as the tracker.
        return (`value` as ClassLoader).loadClass("java.util.function.Consumer")
    }

    fun registerWindowLayoutListener(
        windowInfoTracker: Any,
        type: ClassRef,
        activity: Activity,
        consumer: LayoutConsumer
    ): ConsumerSubscription {
        // The handler turns calls on the proxy into calls on the given consumer.
        val handler = ConsumerHandler(type, consumer)
        val callback = Proxy.newProxyInstance(`value` as ClassLoader, arrayOf(getConsumerClass()), handler)
        // getMethod throws NoSuchMethodException when the tracker lacks this method. In that case
        // registration stops before a subscription exists.
        windowInfoTracker.javaClass.getMethod(
            "addWindowLayoutInfoListener",
            Activity::class.java,
            getConsumerClass()
        ).invoke(windowInfoTracker, activity, callback)
        val removeMethod: Method = windowInfoTracker.javaClass.getMethod("removeWindowLayoutInfoListener", getConsumerClass())
        // The subscription keeps the remove method, the tracker and the same proxy instance.
        // Removal must pass the identical callback object that was registered.
        return ConsumerSubscription(removeMethod, windowInfoTracker, callback)
    }

    override fun equals(other: Any?): Boolean {
        return when (_type) {
            12 -> {
                (`value` as SurfaceOutputConfig).equals((other as? MultiTypeAdapter)?.`value`)
            }
            else -> super.equals(other)
        }
    }

    override fun hashCode(): Int {
        return when (_type) {
            12 -> {
                (`value` as SurfaceOutputConfig).hashCode()
            }
            else -> super.hashCode()
        }
    }

    override fun toString(): String {
        return when (_type) {
            12 -> {
                (`value` as SurfaceOutputConfig).toString()
            }
            // Type 17 prints the stored value inside the result wrapper text.
            17 -> {
                "[Result: <Value: $value>]"
            }
            else -> super.toString()
        }
    }

    override fun setCompleter(c: Completer): Any? {
        val chain = `value` as FutureChain
        // A second call fails with IllegalStateException, so a chain accepts only one completer.
        // The returned string only labels the chain.
        check(chain.completer == null) { "The result can only set once!" }
        chain.completer = c
        return "FutureChain[" + chain + "]"
    }

    /**
     * Searches subsets depth-first. Each step first includes features[index], then retries without
     * it, and returns the first supported leaf, so earlier features are kept whenever possible.
     * For [A, B] the order tried is {A,B}, {A}, {B}, {}, each joined with the config's own
     * features. In the worst case 2^n leaves are checked.
     */
    fun resolveFeatureGroup(
        useCaseConfig: FeatureResolutionInput,
        features: ArrayList<*>,
        index: Int,
        uncheckedFeatures: List<*>
    ): FeatureGroupResolution {
        if (index >= features.size) {
            // union returns a set, so a feature that is both unchecked and already in the config
            // appears once.
            val featureSetToEnable = uncheckedFeatures union useCaseConfig.features
            Logger.debug(
                "DefaultFeatureGroupResolver",
                "getFeatureListResolvedByPriority: features = " + featureSetToEnable +
                    ", useCases = " + useCaseConfig.useCases
            )
            val featureTypes = ArrayList<FeatureType>(featureSetToEnable.size)
            for (feature in featureSetToEnable) {
                featureTypes.add((feature as Feature).featureType)
            }
            // A leaf is rejected when two distinct features share a type. For example, two
            // FPS_RANGE features cannot be enabled together.
            for (featureType in featureTypes.distinct()) {
                val subset = ArrayList<Any?>()
                for (feature in featureSetToEnable) {
                    if ((feature as Feature).featureType == featureType) {
                        subset.add(feature)
                    }
                }
                if (subset.size > 1) {
                    return FeatureGroupUnsupported.INSTANCE
                }
            }
            val cameraCharacteristicsProvider = `value` as CameraCharacteristicsProvider
            val combination = FeatureCombination(featureSetToEnable)
            // Each feature must pass its own isSupported check before the combined validation
            // runs. The first failure rejects the leaf.
            for (feature in featureSetToEnable) {
                if (!(feature as Feature).isSupported(useCaseConfig, cameraCharacteristicsProvider)) {
                    Logger.debug("CameraInfoInternal", "$feature is not supported.")
                    return FeatureGroupUnsupported.INSTANCE
                }
            }
            // Only IllegalArgumentException and ValidationException turn into an unsupported
            // result; any other exception propagates out of the whole search.
            try {
                FeatureValidator.validate(cameraCharacteristicsProvider, useCaseConfig, combination)
            } catch (e: IllegalArgumentException) {
                val tag = Logger.tagFor("CameraInfoInternal")
                if (Logger.isLoggable(Log.DEBUG, tag)) {
                    Log.d(tag, "CameraInfoInternal.isResolvedFeatureGroupSupported failed", e)
                }
                return FeatureGroupUnsupported.INSTANCE
            } catch (e: ValidationException) {
                val tag = Logger.tagFor("CameraInfoInternal")
                if (Logger.isLoggable(Log.DEBUG, tag)) {
                    Log.d(tag, "CameraInfoInternal.isResolvedFeatureGroupSupported failed", e)
                }
                return FeatureGroupUnsupported.INSTANCE
            }
            return FeatureGroupSupported(FeatureCombination(featureSetToEnable))
        }
        val nextIndex = index + 1
        // uncheckedFeatures + features[index] builds a new list, so the sibling branch below still
        // sees the original list.
        val result = resolveFeatureGroup(useCaseConfig, features, nextIndex, uncheckedFeatures + features[index])
        if (result is FeatureGroupSupported) {
            return result
        }
        return resolveFeatureGroup(useCaseConfig, features, nextIndex, uncheckedFeatures)
    }

    fun getUriForFile(file: File, authority: String): Uri {
        val mapping: RootMapping = RootPaths.forAuthority(`value` as Activity, authority)
        val canonicalPath: String
        try {
            // The canonical path resolves symlinks and "..", so containment is judged by the
            // file's resolved location.
            canonicalPath = file.canonicalPath
        } catch (e: IOException) {
            throw IllegalArgumentException("Failed to resolve canonical path for $file")
        }
        var mostSpecific: Map.Entry<String, File>? = null
        for (root in mapping.roots.entries) {
            val path = root.value.path
            // The separator appended to the root means a file equal to the root directory itself
            // matches no root, and that case ends in the exception below. Among matching roots,
            // the one with the longest path wins.
            if (RootPaths.stripTrailingSlash(canonicalPath).startsWith(RootPaths.stripTrailingSlash(path) + "/")
                && (mostSpecific == null || path.length > mostSpecific.value.path.length)
            ) {
                mostSpecific = root
            }
        }
        if (mostSpecific == null) {
            throw IllegalArgumentException("Failed to find configured root that contains $canonicalPath")
        }
        val rootPath = mostSpecific.value.path
        // For example, root /data/files/img and file /data/files/img/a b.png give "a b.png". A
        // root that ends with "/" skips one character fewer.
        val relativePath = if (rootPath.endsWith("/")) canonicalPath.substring(rootPath.length)
        else canonicalPath.substring(rootPath.length + 1)
        val encodedPath = Uri.encode(mostSpecific.key) + "/" + Uri.encode(relativePath, "/")
        return Uri.Builder().scheme("content").authority(mapping.authority).encodedPath(encodedPath).build()
    }
}
