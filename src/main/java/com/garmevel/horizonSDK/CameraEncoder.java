/*
 * Runs a legacy android.hardware.Camera on its own looper thread and feeds each preview frame,
 * through an external OES texture, into an optional preview Renderer and, while recording, into a
 * VideoEncoder input surface. Public setters mostly post messages to EncoderHandler, so camera, GL
 * and recording state change only on that thread, and the constructor blocks until the thread's
 * looper and GL context exist. Each frame from the SurfaceTexture reaches drawFrame, which
 * converts the timestamp, asks FrameCallbacks for a per-frame transform, draws the preview and
 * encoder output, and completes a pending stop. Photos and saved frames are turned into JPEG files
 * on a separate HandlerThread, and results go out through eventBus and main-thread PreviewView
 * calls. release sends the quit message that stops both threads.
 */
package com.garmevel.horizonSDK;

import U1.C_2;

import V1.d_2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CameraProfile;
import android.media.ExifInterface;
import android.opengl.GLES11Ext;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.List;

import core.CameraListener;
import core.CameraSize;
import core.CaptureMode;
import core.FrameCallbacks;
import core.PreviewView;
import core.RecordingProfile;
import core.RenderListener;
import core.Renderer;
import core.Resources;

import app.media.BitmapUtils;
import app.media.CameraUtils;
import app.media.DisplayUtils;
import app.media.ExifUtils;
import app.media.FileUtils;

import encoder.RecordingOutput;
import encoder.VideoEncoder;

import events.CameraOpenedEvent;
import events.CameraErrorEvent;
import events.CameraParamsEvent;
import events.CameraReleasedEvent;
import events.FrameSavedEvent;
import events.PhotoCapturedEvent;
import events.PreviewStoppedEvent;
import events.TimestampGapEvent;

import app.render.EglBase;
import app.render.EglContext;
import app.render.EglCore;
import app.render.EglWindowSurface;
import app.render.FrameRenderer;
import app.render.GlUtil;
import app.render.RotationHelper;

import motion.ClockConverter;

/**
 * Registered as cameraTexture's frame listener, serves as the body of the encoder thread through
 * run(), and takes tap-to-focus, cancel and zoom requests as a CameraListener.
 */
public class CameraEncoder implements SurfaceTexture.OnFrameAvailableListener, Runnable, CameraListener {
    private static final String TAG = "CameraEncoder";

    Context context;
    d_2 eventBus;
    /**
     * Receives focusAt on every drawn frame, with the total rotation in degrees and the inverse of
     * the frame scale; it is set to null once the encoder loop exits.
     */
    CameraController overlay;
    /**
     * Supplies the per-timestamp transform for frames and photos: element 0 is a rotation in
     * radians that is added to previewRotation, and element 1 is a scale.
     */
    FrameCallbacks outputCallbacks;
    PreviewView previewView;
    Renderer previewRenderer;
    /**
     * Delay after a successful tap focus before the default focus mode is restored, used only when
     * scheduleRefocus is false.
     */
    private final int focusHoldMs = 2000;
    /**
     * If autofocus has not called back within this time, the default focus mode is reapplied.
     */
    private final int focusTimeoutMs = 3000;

    // Camera state
    private Camera camera;
    /**
     * Assigned on the main thread by postCameraParams and cleared by resetPreview; a non-null
     * value tells applyCameraConfig that a camera has been opened and must be reopened.
     */
    Camera.Parameters cameraParams;
    private int displayRotation;
    /**
     * Display orientation in radians; drawFrame adds it to the per-frame rotation before passing
     * the total to overlay.
     */
    private float previewRotation;
    /**
     * cameraFacing and cameraId are -1 while no camera is open; sensorOrientation is passed to
     * openCamera, which compares it with CameraInfo.facing.
     */
    int cameraFacing, cameraId, sensorOrientation;
    /**
     * Last recording hint written to the camera parameters; updateRecordingHint compares against
     * it to decide whether to restart the preview.
     */
    private boolean recordingHint;
    private CaptureMode defaultCaptureMode = CaptureMode.AUTO;
    CaptureMode captureMode = defaultCaptureMode;
    /**
     * flashMode is the caller's latest request, pendingFlashMode the latest one seen on the
     * encoder thread (reapplied when a camera opens), and appliedFlashMode the one actually set on
     * the camera.
     */
    private String appliedFlashMode, pendingFlashMode, flashMode;
    /**
     * requestedPreviewSize comes from the config, previewSize and pictureSize are what openCamera
     * set, pendingVideoSize is the caller's request, and videoSize is the output size applied on
     * the encoder thread.
     */
    CameraSize requestedPreviewSize, pictureSize, pendingVideoSize, previewSize, videoSize;
    /**
     * Controls the watermark, both on recorded frames through recordingFilter and on captured
     * photos.
     */
    boolean mirrored;
    CameraSize requestedPictureSize;

    // Video state
    private boolean recording, paused, surfaceReady, stopRequested, recordingFinished;
    VideoEncoder videoEncoder;
    EglBase offscreenSurface;
    EglContext eglCore;
    /**
     * GL name of the external OES texture that cameraTexture fills; it is drawn by both the
     * preview renderer and recordingFilter.
     */
    int oesTextureId;
    SurfaceTexture cameraTexture;
    /**
     * Exists only between startEncoder and releaseFilterResources, so its presence marks an active
     * encoder surface.
     */
    EglWindowSurface encoderWindow;
    FrameRenderer recordingFilter;
    /**
     * focusPending is true from a tap focus until applyFocusMode clears it, which keeps
     * refreshFocus from overriding a tap in progress.
     */
    boolean frontFacing, tapToFocusSupported, focusPending, zoomSupported;
    private boolean rendererReleased;
    private float[] transformMatrix = new float[16];
    private long focusTimestamp;
    /**
     * zoomRequested is written by ZoomHandler, and applyZoom brings zoomApplied up to it after
     * each frame.
     */
    private int zoomRequested, zoomApplied;
    private Rect focusArea;
    /**
     * appliedRotation starts at -1 and requestedRotation at 0, so the first recorded frame applies
     * the rotation to recordingFilter.
     */
    private int appliedRotation, requestedRotation;
    /**
     * Caller-side copy used only to drop repeated setPauseRequested calls; the encoder thread's
     * own flag is paused.
     */
    private boolean pauseRequested;
    /**
     * Upper bound of the chosen preview fps range in the camera's units; prepareRecording divides
     * it by 1000, so 30000 becomes 30 fps for the encoder.
     */
    private int maxFps;
    /**
     * Set when a new filter is created or the rotation changes, so the next recorded frame resends
     * the view, video and aspect sizes.
     */
    private boolean needsFilterUpdate;
    /**
     * Created afresh on each camera open; converts SurfaceTexture timestamps and produces
     * monotonic presentation times for the encoder.
     */
    private ClockConverter timestampSync;
    private boolean previewing;
    /**
     * Converted timestamp of the last drawn frame; used for the photo transform and the gap check.
     */
    private long lastTimestamp;

    // Photo capture
    Handler workerHandler;
    private HandlerThread handlerThread;

    // Thread state
    private Handler mainHandler;
    /**
     * Both are guarded by lockObject: startThread waits for threadReady, and release waits for
     * threadStarted to turn false.
     */
    private boolean threadStarted, threadReady;
    private final Object lockObject = new Object();
    /**
     * Created on the encoder thread inside run() and read from other threads, hence volatile; it
     * is null again after the loop ends.
     */
    private volatile EncoderHandler handler;
    /**
     * Lives on the encoder looper and holds the focus timeout and refocus runnables, so clearing
     * it cancels both.
     */
    private Handler focusHandler;
    private long frameCount;
    private ZoomHandler zoomHandler;
    /**
     * removePreviewRenderer sets rendererReleased under this lock and calls notifyAll for any
     * waiter.
     */
    private final Object rendererLock = new Object();

    // Attaches renderers once their surface is ready and releases them when it is destroyed.
    RenderListener surfaceListener = new RenderListener() {
        @Override
        public void onSurfaceReady(Renderer renderer) {
            Log.i(TAG, "onSurfaceReady");
            configureRenderer(renderer);
        }

        @Override
        public void onSurfaceDestroyed(Renderer renderer) {
            Log.i(TAG, "onSurfaceDestroyed");
            renderer.release();
        }
    };

    /**
     * The photo HandlerThread starts before startThread, so workerHandler exists when the encoder
     * thread runs. startThread blocks until the encoder looper is running, so handler is usable as
     * soon as the constructor returns.
     */
    public CameraEncoder(Context context, d_2 eventBus, FrameCallbacks outputCallbacks, CameraController overlay) {
        this.context = context;
        this.eventBus = eventBus;
        this.overlay = overlay;
        cameraFacing = -1;
        cameraId = -1;
        sensorOrientation = -1;
        appliedFlashMode = Camera.Parameters.FLASH_MODE_OFF;
        pendingFlashMode = Camera.Parameters.FLASH_MODE_OFF;
        flashMode = Camera.Parameters.FLASH_MODE_OFF;
        appliedRotation = -1;
        requestedRotation = 0;
        handlerThread = new HandlerThread("com.garmevel.horizonSDK.CameraEncoder - Photo processing");
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper());
        this.outputCallbacks = outputCallbacks;
        mainHandler = new Handler(Looper.getMainLooper());
        startThread();
    }

    /**
     * Posted to the main thread so PreviewView is only touched there; a null previewView at run
     * time skips the call.
     */
    private void notifyFocusComplete() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (previewView != null) {
                    previewView.onFocusComplete();
                }
            }
        });
    }

    /**
     * setPendingVideoSize is queued first, so the video size is applied before any reopen. If a
     * camera was opened, the release and open messages go to the same handler, so release finishes
     * first, which matters because openCamera throws when camera is still set.
     */
    public void applyCameraConfig(CameraConfig config) {
        sensorOrientation = config.sensorOrientation;
        requestedPreviewSize = config.previewSize;
        requestedPictureSize = config.pictureSize;
        setPendingVideoSize(requestedPreviewSize);
        // Might need to close the camera and reopen with new parameters.
        if (cameraParams != null) {
            resetPreview();
            handler.sendMessage(handler.obtainMessage(MSG_RELEASE_CAMERA));
            handler.sendMessage(handler.obtainMessage(MSG_OPEN_CAMERA, config));
        }
    }

    /**
     * With isPreviewing true, as called right after opening, focus areas are kept and the view is
     * not notified. With false, autofocus is cancelled, areas are cleared and the view gets
     * onFocusComplete. A null focus mode only clears focusPending.
     */
    public void applyFocusMode(boolean isPreviewing) {
        if (camera == null) {
            focusPending = false;
            return;
        }
        Camera.Parameters params = camera.getParameters();
        String focusMode = chooseFocusMode(params);
        if (focusMode == null) {
            focusPending = false;
            return;
        }
        if (!isPreviewing) {
            camera.cancelAutoFocus();
            params.setFocusAreas(null);
        }
        params.setFocusMode(focusMode);
        try {
            camera.setParameters(params);
        } catch (RuntimeException e) {
            Log.e(TAG, "Unable to set focus mode" + e);
        }
        // Cleared even when setParameters failed, so a later refreshFocus can try again.
        focusPending = false;
        if (!isPreviewing) {
            notifyFocusComplete();
        }
    }

    public void setPauseRequested(boolean pauseRequested) {
        // this value needs to be updated immediately, before the handler processes anything
        if (pauseRequested == this.pauseRequested) {
            return;
        }
        this.pauseRequested = pauseRequested;
        // setPaused runs on the encoder thread and can toggle the recording hint, which restarts
        // the preview.
        handler.sendMessage(handler.obtainMessage(MSG_SET_PAUSED, pauseRequested));
    }

    public void setFlashMode(String flashMode) {
        // A null flashMode throws NullPointerException here, because equals is called on the
        // argument.
        if (flashMode.equals(this.flashMode)) {
            return;
        }
        this.flashMode = flashMode;
        handler.sendMessage(handler.obtainMessage(MSG_APPLY_FLASH_MODE, flashMode));
    }

    public void setPendingVideoSize(CameraSize size) {
        pendingVideoSize = size;
        // setVideoSize runs on the encoder thread and throws if a recording is in progress at that
        // moment.
        handler.sendMessage(handler.obtainMessage(MSG_SET_VIDEO_SIZE, pendingVideoSize));
    }

    public void setDisplayRotation(int rotation) {
        // The rotation is later given to CameraUtils.getDisplayOrientation together with cameraId.
        handler.sendMessage(handler.obtainMessage(MSG_SET_ROTATION, rotation));
    }

    public void setMirrored(boolean mirrored) {
        handler.sendMessage(handler.obtainMessage(MSG_SET_MIRRORED, mirrored));
    }

    private void handleQuit() {
        quitThread();
    }

    /**
     * Keeps the encoder only weakly, so a queued message after the encoder is collected just logs
     * and returns.
     */
    public static class EncoderHandler extends Handler {
        private WeakReference<CameraEncoder> encoderRef;

        EncoderHandler(CameraEncoder encoder) {
            this.encoderRef = new WeakReference<>(encoder);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Object obj = msg.obj;
            CameraEncoder encoder = encoderRef.get();
            if (encoder == null) {
                Log.w(TAG, "EncoderHandler.handleMessage: encoder is null");
                return;
            }
            switch (what) {
                case MSG_SET_ROTATION:
                    encoder.applyDisplayRotation((int) obj);
                    break;
                case MSG_START_RECORDING:
                    encoder.handleStartRecording();
                    break;
                case MSG_STOP_RECORDING:
                    encoder.handleStopRecording();
                    break;
                case MSG_FRAME_AVAILABLE:
                    encoder.drawFrame((SurfaceTexture) obj);
                    break;
                case MSG_OPEN_CAMERA:
                    encoder.handleOpenCamera((CameraConfig) obj);
                    break;
                case MSG_RELEASE_CAMERA:
                    encoder.releaseCamera();
                    break;
                case MSG_QUIT:
                    encoder.handleQuit();
                    break;
                case MSG_PREPARE_RECORDING:
                    RecordingRequest request = (RecordingRequest) obj;
                    encoder.prepareRecording(request.output, request.profile);
                    break;
                case MSG_APPLY_FLASH_MODE:
                    encoder.applyFlashMode((String) obj);
                    break;
                case MSG_CAPTURE_PHOTO:
                    encoder.capturePhotoTo((File) obj);
                    break;
                case MSG_SAVE_FRAME:
                    encoder.saveFrameTo((File) obj);
                    break;
                case MSG_SET_PREVIEW_RENDERER:
                    encoder.setPreviewRenderer((Renderer) obj);
                    break;
                case MSG_REMOVE_PREVIEW_RENDERER:
                    encoder.removePreviewRenderer((Renderer) obj);
                    break;
                case MSG_SET_VIDEO_SIZE:
                    encoder.setVideoSize((CameraSize) obj);
                    break;
                case MSG_SET_CAPTURE_MODE:
                    encoder.setCaptureMode((CaptureMode) obj);
                    break;
                case MSG_SET_PAUSED:
                    encoder.setPaused((boolean) obj);
                    break;
                case MSG_SET_MIRRORED:
                    encoder.applyMirror((boolean) obj);
                    break;
                default:
                    // Any code not listed throws, including MSG_SET_ZOOM, which is sent only to
                    // ZoomHandler.
                    throw new RuntimeException("Unexpected msg what=" + what);
            }
        }
    }

    /**
     * Only records the requested value; applyZoom sets it on the camera after the next drawn
     * frame, so zoom changes wait for a frame.
     */
    private class ZoomHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SET_ZOOM) {
                zoomRequested = (int) msg.obj;
            }
        }
    }

    /**
     * && binds tighter than ||, so the picture branch covers PICTURE or AUTO while not recording;
     * for example AUTO while recording takes the video branch. Without FOCUS_MODE_AUTO support the
     * result is null, even when continuous modes exist.
     */
    public String chooseFocusMode(Camera.Parameters params) {
        List<String> modes = params.getSupportedFocusModes();
        if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            if (captureMode == CaptureMode.PICTURE || captureMode == CaptureMode.AUTO && !recording) {
                if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
                }
                if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    return Camera.Parameters.FOCUS_MODE_AUTO;
                }
            } else {
                if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    return Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
                }
                if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    return Camera.Parameters.FOCUS_MODE_AUTO;
                }
            }
        }
        return null;
    }

    /**
     * Bundles the output and profile so both travel as one Message obj.
     */
    private static class RecordingRequest {
        RecordingOutput output;
        RecordingProfile profile;
    }

    /**
     * Codes must be distinct within EncoderHandler; MSG_SET_ZOOM is only sent to ZoomHandler.
     */
    private static final int MSG_START_RECORDING = 1,
            MSG_STOP_RECORDING = 2,
            MSG_FRAME_AVAILABLE = 3,
            MSG_OPEN_CAMERA = 5,
            MSG_RELEASE_CAMERA = 6,
            MSG_QUIT = 7,
            MSG_PREPARE_RECORDING = 8,
            MSG_APPLY_FLASH_MODE = 19,
            MSG_SET_ZOOM = 10,
            MSG_CAPTURE_PHOTO = 11,
            MSG_SAVE_FRAME = 12,
            MSG_SET_PREVIEW_RENDERER = 13,
            MSG_REMOVE_PREVIEW_RENDERER = 14,
            MSG_SET_ROTATION = 15,
            MSG_SET_MIRRORED = 16,
            MSG_SET_CAPTURE_MODE = 17,
            MSG_SET_PAUSED = 18,
            MSG_SET_VIDEO_SIZE = 20;

    /**
     * VIDEO, or AUTO while recording, and not paused; for example AUTO, recording and paused gives
     * false.
     */
    private boolean shouldUseVideoHint() {
        boolean showingRecordingIndicator = captureMode == CaptureMode.VIDEO || captureMode == CaptureMode.AUTO && recording;
        return !paused && showingRecordingIndicator;
    }

    /**
     * Returns true only when the hint changed. The preview is stopped before setParameters unless
     * DisplayUtils.requiresPreviewStop() is true, in which case it is stopped after, and it is
     * always restarted. A camera must be open, and callers only reach this while previewing.
     */
    private boolean updateRecordingHint() {
        boolean oldValue = recordingHint;
        recordingHint = shouldUseVideoHint();
        boolean update = recordingHint != oldValue;
        if (!update) {
            return false;
        }
        if (!DisplayUtils.requiresPreviewStop()) {
            camera.stopPreview();
        }
        Camera.Parameters params = camera.getParameters();
        params.setRecordingHint(recordingHint);
        // The fps range depends on the hint, so it is rewritten together with it.
        int[] newRange = CameraUtils.chooseFpsRange(params, recordingHint);
        params.setPreviewFpsRange(newRange[0], newRange[1]);
        try {
            camera.setParameters(params);
        } catch (Exception e) {
            Log.e(TAG, "Failed to set recording hint", e);
        }
        if (DisplayUtils.requiresPreviewStop()) {
            camera.stopPreview();
        }
        camera.startPreview();
        return true;
    }

    /**
     * Does nothing once the encoder thread has quit and handler is null.
     */
    public void capturePhoto(File photoFile) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(MSG_CAPTURE_PHOTO, photoFile));
        }
    }

    private void refreshFocus() {
        // Reapply the focus mode if the recording hint changed or no tap-to-focus is pending.
        if (updateRecordingHint()) {
            applyFocusMode(false);
        } else if (!focusPending) {
            applyFocusMode(false);
        }
    }

    public void saveFrame(File outputFile) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(MSG_SAVE_FRAME, outputFile));
        }
    }

    /**
     * Throws while recording. The transform is sampled at lastTimestamp before the shutter, and
     * the JPEG callback queues processing on workerHandler. The preview is then restarted, because
     * takePicture stops it.
     */
    private void capturePhotoTo(final File photoFile) {
        if (recording) {
            throw new RuntimeException("Can't capture photo while recording");
        }
        final float[] photoTransform = outputCallbacks.getPhotoTransform(lastTimestamp);
        camera.takePicture(null, null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] data, Camera camera) {
                // Decoding and saving happen on the photo processing thread.
                workerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = false;
                        Bitmap bitmap = null, transformed = null;
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(photoFile);
                            bitmap = BitmapUtils.decodeSampled(data, 0);
                            if (bitmap == null) {
                                throw new Exception("Not enough memory to decode bitmap");
                            }
                            // The first transform element is negated for back-facing cameras
                            // (frontFacing false gives -1).
                            float scaleX = frontFacing ? 1.0f : -1.0f;
                            float rotation = videoSize.getRotation();
                            transformed = BitmapUtils.rotateBitmap(bitmap, rotation, scaleX * photoTransform[0], photoTransform[1]);
                            if (transformed == null) {
                                throw new Exception("Not enough memory to process bitmap");
                            }
                            // Recycle the decoded bitmap as soon as possible, to reduce memory.
                            bitmap.recycle();
                            bitmap = null;
                            // Same watermark rule as recordingFilter uses for recorded video.
                            if (mirrored) {
                                BitmapUtils.drawWatermark(transformed);
                            }
                            transformed.compress(Bitmap.CompressFormat.JPEG, 97, fos);
                            transformed.recycle();
                            transformed = null;
                            fos.flush();
                            // The stream must be complete before ExifInterface opens the file by
                            // path to copy the EXIF data.
                            fos.close();
                            try {
                                ExifInterface exif = new ExifInterface(photoFile.getAbsolutePath());
                                ExifUtils.copyExifFromBytes(data, exif, context);
                            } catch (IOException e) {
                                //ignore exceptions in exif
                            }
                            // Reached only when every step above succeeded; an IOException from
                            // the EXIF copy does not prevent it.
                            success = true;
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to write image data", e);
                        } finally {
                            // Closes the stream again on any path; on the success path it was
                            // already closed.
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                }
                            }
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                            if (transformed != null) {
                                transformed.recycle();
                            }
                        }
                        // Posted on every path, with success false after any failure.
                        PhotoCapturedEvent event = new PhotoCapturedEvent(photoFile, success);
                        eventBus.d(event);
                    }
                });
                // Restart the preview once the photo processing is queued.
                camera.startPreview();
            }
        });
    }

    /**
     * Does nothing unless encoderWindow exists, which is only while a recording encoder is set up.
     * Pixels are read on the encoder thread, where the GL context can be made current; compression
     * and writing happen on workerHandler.
     */
    private void saveFrameTo(final File file) {
        if (encoderWindow == null) {
            return;
        }
        encoderWindow.makeCurrent();
        final ByteBuffer buffer = encoderWindow.readPixels();
        final int width = encoderWindow.getWidth();
        final int height = encoderWindow.getHeight();
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                File destFile = FileUtils.getUniqueFile(file);
                OutputStream os = null;
                try {
                    Bitmap bitmap = BitmapUtils.createBitmapFromBuffer(buffer, width, height);
                    os = new BufferedOutputStream(new FileOutputStream(destFile));
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
                    bitmap.recycle();
                    Log.i(TAG, "Saved " + width + "x" + height + " frame as '" + destFile);
                    if (eventBus != null) {
                        FrameSavedEvent event = new FrameSavedEvent(destFile);
                        eventBus.d(event);
                    }
                } catch (FileNotFoundException fnfe) {
                    fnfe.printStackTrace();
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void tapToFocus(final Rect touchRectMatrix, final boolean isPreviewing) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                focusTimestamp = System.currentTimeMillis();
                focusArea = touchRectMatrix;
                handleTapToFocus(touchRectMatrix, isPreviewing);
            }
        });
    }

    /**
     * Throws while recording. Otherwise the new size goes to the callbacks and, if active, to the
     * preview renderer.
     */
    public void setVideoSize(CameraSize videoSize) {
        if (this.recording) {
            throw new RuntimeException("Can't change outputMovieSize while recording");
        }
        this.videoSize = videoSize;
        outputCallbacks.onOutputSizeChanged(videoSize);
        if (previewRenderer != null && previewRenderer.isActive()) {
            previewRenderer.setOutputSize(this.videoSize.width(), this.videoSize.height());
        }
    }

    /**
     * Called after every frame. Without a camera or zoom support both values reset to 0, so the
     * request is dropped instead of retried.
     */
    private void applyZoom() {
        if (zoomRequested == zoomApplied) {
            return;
        }
        if (camera != null && zoomSupported) {
            Camera.Parameters params = camera.getParameters();
            params.setZoom(zoomRequested);
            camera.setParameters(params);
            zoomApplied = zoomRequested;
        } else {
            if (camera == null) {
                Log.w(TAG, "Can't set zoom when camera is null");
            } else {
                Log.w(TAG, "Can't set zoom in camera that does not support it.");
            }
            zoomRequested = zoomApplied = 0;
        }
    }

    /**
     * refreshFocus needs an open camera, so it only runs while previewing.
     */
    private void setCaptureMode(CaptureMode captureMode) {
        this.captureMode = captureMode;
        if (previewing) {
            refreshFocus();
        }
    }

    /**
     * Same guard as setCaptureMode; pausing can turn the recording hint off and restart the
     * preview.
     */
    private void setPaused(boolean paused) {
        this.paused = paused;
        if (previewing) {
            refreshFocus();
        }
    }

    private void applyFlashMode(String flashMode) {
        pendingFlashMode = flashMode; // Need to store this anyway because camera might open later
        if (flashMode.equals(appliedFlashMode) || camera == null) {
            return;
        }
        try {
            Camera.Parameters params = camera.getParameters();
            List<String> modes = params.getSupportedFlashModes();
            // An unsupported mode is logged and appliedFlashMode stays as it was, while openCamera
            // still tries pendingFlashMode on the next open.
            if (!CameraUtils.listContains(modes, pendingFlashMode)) {
                Log.w(TAG, "Trying to set flash to: " + flashMode + " modes available: " + modes);
                return;
            }
            params.setFlashMode(pendingFlashMode);
            camera.setParameters(params);
            appliedFlashMode = flashMode;
        } catch (RuntimeException e) {
            Log.e(TAG, "Unable to set flash" + e);
        }
    }

    /**
     * displayRotation is stored even without a camera, because handleOpenCamera and
     * configureRenderer read it later.
     */
    private void applyDisplayRotation(int rotation) {
        displayRotation = rotation;
        if (cameraId != -1) {
            int displayOrientation = CameraUtils.getDisplayOrientation(cameraId, displayRotation);
            previewRotation = (float) Math.toRadians(displayOrientation);
            if (previewRenderer != null && previewRenderer.isActive()) {
                previewRenderer.setRotation(displayOrientation);
            }
        }
    }

    private void applyMirror(boolean mirrored) {
        this.mirrored = mirrored;
        if (recordingFilter != null) {
            recordingFilter.setWatermarkVisible(mirrored);
        }
    }

    /**
     * Runs on the caller's thread; with cameraParams null, applyCameraConfig will not reopen until
     * postCameraParams sets it again.
     */
    private void resetPreview() {
        cameraParams = null;
        if (previewView != null) {
            previewView.reset();
        }
    }

    /**
     * Opens and configures the camera, attaches cameraTexture, updates the renderer and callbacks,
     * then starts the preview and reports it. Open or texture failures send CameraErrorEvent; a
     * texture failure also releases the camera.
     */
    private void handleOpenCamera(CameraConfig config) {
        Log.i(TAG, "Opening Camera");
        if (openCamera(config.sensorOrientation, config.previewSize, config.pictureSize) == null) {
            Log.i(TAG, "Failed to open camera");
            eventBus.d(new CameraErrorEvent());
            return;
        }
        try {
            // Try to set the preview output surfaces.
            camera.setPreviewTexture(cameraTexture);
            int displayOrientation = CameraUtils.getDisplayOrientation(cameraId, displayRotation);
            previewRotation = (float) Math.toRadians(displayOrientation);
            if (previewRenderer != null && previewRenderer.isActive()) {
                previewRenderer.setRotation(displayOrientation);
                previewRenderer.setPreviewSize(previewSize.width(), previewSize.height(), frontFacing);
                previewRenderer.setOutputSize(videoSize.width(), videoSize.height());
            }
            outputCallbacks.onPreviewSizeChanged(previewSize);
            outputCallbacks.onCameraIdChanged(cameraId);
            // A new converter for each opened camera, so timestamps from an earlier session do not
            // carry over.
            timestampSync = new ClockConverter();

        } catch (IOException ioe) {
            Log.i(TAG, "Failed to start preview");
            ioe.printStackTrace();
            releaseCamera();
            eventBus.d(new CameraErrorEvent());
            return;
        }
        camera.startPreview();
        // Reset so CameraParamsEvent fires on the fifth frame after each open.
        frameCount = 0;
        previewing = true;
        Log.i(TAG, "Preview started");
        applyFocusMode(true);
        Camera.Parameters params = camera.getParameters();
        postCameraParams(params);
        tapToFocusSupported = CameraUtils.supportsAutoFocus(params);
        zoomSupported = params.isZoomSupported();
        // Both zero, so applyZoom sends nothing until a new zoomTo request.
        zoomRequested = 0;
        zoomApplied = 0;
        eventBus.d(new CameraOpenedEvent(cameraId, params, cameraFacing));
    }

    public void requestStartRecording() {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(MSG_START_RECORDING));
        }
    }

    /**
     * Needs applyCameraConfig first, since requestedPreviewSize is only set there.
     */
    public void startRunning() {
        if (requestedPreviewSize == null) {
            throw new RuntimeException("startRunning() called before setting camera parameters");
        }
        CameraConfig config = new CameraConfig(sensorOrientation, requestedPreviewSize, requestedPictureSize);
        handler.sendMessage(handler.obtainMessage(MSG_OPEN_CAMERA, config));
    }

    public void requestStopRecording() {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(MSG_STOP_RECORDING));
        }
    }

    /**
     * Only prepares the encoder and its surface; frames go into it after requestStartRecording
     * sets recording.
     */
    public void requestRecording(RecordingOutput output, RecordingProfile profile) {
        RecordingRequest request = new RecordingRequest();
        request.output = output;
        request.profile = profile;
        handler.sendMessage(handler.obtainMessage(MSG_PREPARE_RECORDING, request));
    }

    @Override
    public void cancelFocus() {
        // Clears any pending focus timeout or refocus runnable before restoring the default focus
        // mode.
        handler.post(new Runnable() {
            @Override
            public void run() {
                focusHandler.removeCallbacksAndMessages(null);
                applyFocusMode(false);
            }
        });
    }

    /**
     * Throws when the same view is set twice. The renderer is initialised with the encoder looper,
     * and it is stored on the encoder thread through MSG_SET_PREVIEW_RENDERER.
     */
    public void setPreviewView(PreviewView previewView) {
        S1.l_2.n(previewView);
        if (previewView == this.previewView) {
            throw new RuntimeException("PreviewView is already added.");
        }
        this.previewView = previewView;
        this.previewView.attach(this);
        if (cameraParams != null) {
            this.previewView.setCameraParams(cameraParams);
        }
        Renderer newRenderer = this.previewView.getRenderer();
        newRenderer.initialize(surfaceListener, handler.getLooper());
        handler.sendMessage(handler.obtainMessage(MSG_SET_PREVIEW_RENDERER, newRenderer));
    }

    /**
     * cameraParams is cleared right away on the caller's thread; the camera itself is released
     * later on the encoder thread.
     */
    public void releaseCameraAsync() {
        resetPreview();
        handler.sendMessage(handler.obtainMessage(MSG_RELEASE_CAMERA));
    }

    public int getSensorOrientation() {
        return sensorOrientation;
    }

    public CameraSize getRequestedPictureSize() {
        return requestedPictureSize;
    }

    public CameraSize getRequestedPreviewSize() {
        return requestedPreviewSize;
    }

    public String getFlashMode() {
        return flashMode;
    }

    public CameraSize getPendingVideoSize() {
        return pendingVideoSize;
    }

    /**
     * An available renderer is configured now; otherwise surfaceListener.onSurfaceReady configures
     * it later.
     */
    private void setPreviewRenderer(Renderer previewRenderer) {
        if (previewRenderer == this.previewRenderer) {
            throw new RuntimeException("PreviewRenderer is already added.");
        }
        this.previewRenderer = previewRenderer;
        if (previewRenderer.isAvailable()) {
            configureRenderer(this.previewRenderer);
        }
    }

    /**
     * Throws unless this is the current renderer; waiters on rendererLock are notified after it is
     * cleared.
     */
    private void removePreviewRenderer(Renderer previewRenderer) {
        if (previewRenderer != this.previewRenderer) {
            throw new RuntimeException("PreviewRenderer was not added.");
        }
        if (this.previewRenderer.isActive()) {
            this.previewRenderer.release();
        }
        this.previewRenderer = null;
        synchronized (rendererLock) {
            rendererReleased = true;
            rendererLock.notifyAll();
        }
    }

    @Override
    public void zoomTo(int value) {
        zoomHandler.sendMessage(zoomHandler.obtainMessage(MSG_SET_ZOOM, value));
    }

    /**
     * wait releases lockObject, so run() can enter its own synchronized block. threadReady is set
     * by a runnable that only executes once Looper.loop is running, so the caller returns with a
     * live message loop.
     */
    private void startThread() {
        synchronized (lockObject) {
            if (threadStarted) {
                Log.w(TAG, "Encoder thread running when start requested");
                return;
            }
            threadStarted = true;
            Thread thread = new Thread(this, "com.garmevel.horizonSDK.CameraEncoder");
            thread.setPriority(Thread.NORM_PRIORITY + 2); // Give this a large priority
            thread.start();
            while (!threadReady) {
                try {
                    lockObject.wait();
                } catch (InterruptedException ie) { /* not expected */ }
            }
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (Thread.currentThread() == handler.getLooper().getThread()) {
            drawFrame(surfaceTexture);
        } else {
            handler.sendMessage(handler.obtainMessage(MSG_FRAME_AVAILABLE, surfaceTexture));
        }
    }

    public static class CameraConfig {
        final CameraSize previewSize, pictureSize;
        int sensorOrientation;

        public CameraConfig(int sensorOrientation, CameraSize previewSize, CameraSize pictureSize) {
            this.sensorOrientation = sensorOrientation;
            this.previewSize = previewSize;
            this.pictureSize = pictureSize;
        }
    }

    /**
     * Example: a back request whose open fails switches targetFacing to front; if front also
     * fails, previousCameraFailed ends the loop and null is returned. Within one facing only the
     * first matching camera index is tried, because a failed open breaks the for loop.
     */
    private Camera openCamera(int sensorOrientation, CameraSize previewSize, CameraSize pictureSize) {
        if (camera != null) {
            throw new RuntimeException("camera already initialized");
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        int numCameras = Camera.getNumberOfCameras();
        int targetFacing = sensorOrientation;

        // Try the requested facing first, then fall back to the other one.
        boolean previousCameraFailed = false;
        outer:
        while (!previousCameraFailed) {
            for (int i = 0; i < numCameras; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == targetFacing) {
                    openCameraWithRetry(i);
                    if (camera == null) {
                        break;
                    }
                    cameraFacing = targetFacing;
                    cameraId = i;
                    break outer;
                }
            }
            if (camera == null) {
                if (targetFacing == sensorOrientation) {
                    targetFacing = targetFacing == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
                } else {
                    previousCameraFailed = true;
                }
            }
        }
        if (camera == null) {
            cameraFacing = -1;
            cameraId = -1;
            return null;
        }
        // Derived from the camera actually opened, which can differ from the requested facing
        // after the fallback.
        frontFacing = cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT;

        Camera.Parameters params = camera.getParameters();

        List<String> flashModes = params.getSupportedFlashModes();
        // Applies a flash mode requested while no camera was open.
        if (CameraUtils.listContains(flashModes, pendingFlashMode)) {
            params.setFlashMode(pendingFlashMode);
            appliedFlashMode = pendingFlashMode;
        }
        if (params.isVideoStabilizationSupported()) {
            params.setVideoStabilization(true);
        }

        // The hint depends on captureMode, recording and paused at open time.
        recordingHint = shouldUseVideoHint();
        params.setRecordingHint(recordingHint);

        int[] newRange = CameraUtils.chooseFpsRange(params, recordingHint);
        if (newRange == null) {
            throw new RuntimeException("could not get a valid preview fps range");
        }
        // Kept for prepareRecording, which derives the encoder frame rate from it.
        maxFps = newRange[1];
        params.setPreviewFpsRange(newRange[0], newRange[1]);

        Log.i(TAG, "Will set video size: " + previewSize + " and picture size " + pictureSize);

        params.setPictureSize(pictureSize.width(), pictureSize.height());
        params.setPreviewSize(previewSize.width(), previewSize.height());

        this.previewSize = previewSize;
        this.pictureSize = pictureSize;

        int jpegQuality = CameraProfile.getJpegEncodingQualityParameter(cameraId, CameraProfile.QUALITY_HIGH);
        params.setJpegQuality(jpegQuality);

        camera.setParameters(params);
        // Rotation is applied in rendering through previewRotation and setRotation, so the camera
        // itself is left unrotated.
        camera.setDisplayOrientation(0);

        return camera;
    }

    /**
     * Up to 3 attempts with a 500 ms sleep after each failure, so about 1.5 s in the worst case;
     * camera stays null if all fail. An interrupt is re-flagged and the retries continue.
     */
    private void openCameraWithRetry(int i) {
        int retryCountRemaining = 3;
        while (retryCountRemaining > 0) {
            try {
                camera = Camera.open(i);
                return;
            } catch (RuntimeException re) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
                retryCountRemaining--;
            }
        }
    }

    /**
     * Published on the main thread, where cameraParams and previewView are also read and reset.
     */
    private void postCameraParams(final Camera.Parameters params) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cameraParams = params;
                if (previewView != null) {
                    previewView.setCameraParams(params);
                }
            }
        });
    }

    /**
     * Resets the recording flags; a profile size that differs from videoSize is only logged, and
     * the encoder uses videoSize. Example: maxFps 30000 gives 30 fps.
     */
    private void prepareRecording(RecordingOutput output, RecordingProfile profile) {
        Log.i(TAG, "handlePrepareRecording");
        stopRequested = recordingFinished = recording = false;
        CameraSize profileSize = new CameraSize(profile.width, profile.height);
        if (!profileSize.equals(videoSize)) {
            Log.w("TAG", "The video size of the recording profile is different than output movie size");
        }
        int fps = maxFps / 1000;
        startEncoder(videoSize, fps, profile.bitRate, profile.keyFrameInterval, output);
    }

    @Override
    public void run() {
        // The handlers below bind to this thread's looper, so it must be prepared first.
        Looper.prepare();
        synchronized (lockObject) {
            handler = new EncoderHandler(this);
            focusHandler = new Handler();
            zoomHandler = new ZoomHandler();
            setUpSurfaceTexture();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (lockObject) {
                        threadReady = true;
                        lockObject.notify();
                    }
                }
            });
        }
        // Blocks until quitThread quits this looper; the lines below then clear state and wake
        // release().
        Looper.loop();
        overlay = null;
        outputCallbacks = null;
        synchronized (lockObject) {
            threadStarted = false;
            threadReady = false;
            handler = null;
            focusHandler = null;
            workerHandler = null;
            zoomHandler = null;
            // Wakes release(), which waits for threadStarted to become false.
            lockObject.notify();
        }
    }

    /**
     * Runs on the encoder thread once per camera frame: updates the texture, converts the
     * timestamp, draws preview and recording output, completes a requested stop, then applies any
     * pending zoom.
     */
    private void drawFrame(SurfaceTexture surfaceTexture) {
        if (!surfaceReady) {
            // The surface was released; just consume the frame.
            surfaceTexture.updateTexImage();
            return;
        }
        frameCount++;
        if (frameCount == 5 && previewing) {
            eventBus.d(new CameraParamsEvent(camera.getParameters(), cameraFacing));
        }
        if (!surfaceTexture.equals(cameraTexture)) {
            Log.w(TAG, "SurfaceTexture from OnFrameAvailable does not match saved SurfaceTexture!");
        }
        offscreenSurface.makeCurrent();
        surfaceTexture.updateTexImage();
        cameraTexture.getTransformMatrix(transformMatrix);
        long timestampNsecs = cameraTexture.getTimestamp();
        long newTimestamp = timestampSync.convert(timestampNsecs) - 16666666;
        // A zero result reuses the previous timestamp, so the gap for that frame is zero.
        if (newTimestamp == 0) {
            newTimestamp = lastTimestamp;
        }
        long timeGap = newTimestamp - lastTimestamp;
        long timeGapMs = timeGap / 1000;
        // The gap event is only sent when Resources.debugEnabled is set.
        if (timeGapMs > 600 * 60 && Resources.debugEnabled) {
            TimestampGapEvent event = new TimestampGapEvent();
            eventBus.d(event);
        }
        lastTimestamp = newTimestamp;
        float[] rotationMatrix = outputCallbacks.getFrameTransform(newTimestamp);
        float totalRotation = rotationMatrix[0] + previewRotation;
        float normZoom = 1f / rotationMatrix[1]; // Normalise zoom to the output size
        overlay.focusAt((float) Math.toDegrees(totalRotation), normZoom);
        if (previewRenderer != null && previewRenderer.isActive()) {
            previewRenderer.draw(oesTextureId, newTimestamp, transformMatrix, rotationMatrix);
        }
        if (recording) {
            // Draw the frame into the encoder surface.
            encoderWindow.makeCurrent();
            // Rotation changes are applied lazily on the next recorded frame and force the sizes
            // to be resent.
            if (appliedRotation != requestedRotation) {
                RotationHelper.applyRotation(recordingFilter, requestedRotation);
                appliedRotation = requestedRotation;
                needsFilterUpdate = true;
            }
            if (needsFilterUpdate) {
                recordingFilter.setViewSize(videoSize.width(), videoSize.height());
                recordingFilter.setVideoSize(previewSize.width(), previewSize.height(), frontFacing);
                recordingFilter.setSurfaceAspect(videoSize.width(), videoSize.height());
                needsFilterUpdate = false;
            }
            recordingFilter.drawFrame(oesTextureId, transformMatrix, rotationMatrix[0], rotationMatrix[1]);
            // The encoder gets the monotonic form of the same timestamp used for the preview.
            long recordingTimestamp = timestampSync.toMonotonic(newTimestamp);
            encoderWindow.setPresentationTime(recordingTimestamp);
            encoderWindow.swapBuffers();
            // The stop is handled after this frame is encoded, so the last frame is kept; the
            // encoder and its surfaces are then released, and focus and callbacks see recording as
            // false.
            if (stopRequested) {
                videoEncoder.signalEndOfStream();
                recording = false;
                stopRequested = false;
                recordingFinished = true;
                videoEncoder.release();
                videoEncoder = null;
                releaseFilterResources();
                refreshFocus();
                outputCallbacks.onRecordingChanged(recording);
            }
        }
        // Runs after drawing, so a zoomTo request takes effect only once the next frame is drawn.
        applyZoom();
    }

    /**
     * The 2x2 offscreen surface exists only to make the shared context current; the OES texture it
     * creates backs cameraTexture, which calls onFrameAvailable.
     */
    private void setUpSurfaceTexture() {
        eglCore = new EglContext(null, 1);
        offscreenSurface = new EglBase(eglCore);
        offscreenSurface.setSize(2, 2);
        offscreenSurface.makeCurrent();
        oesTextureId = GlUtil.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        cameraTexture = new SurfaceTexture(oesTextureId);
        cameraTexture.setOnFrameAvailableListener(this);
        surfaceReady = true;
    }

    /**
     * Sizes and rotation are only sent once a camera is open; otherwise handleOpenCamera sends
     * them later.
     */
    private void configureRenderer(Renderer renderer) {
        renderer.attach(eglCore);
        if (cameraId != -1) {
            renderer.setPreviewSize(previewSize.width(), previewSize.height(), frontFacing);
            renderer.setOutputSize(videoSize.width(), videoSize.height());
            renderer.setRotation(CameraUtils.getDisplayOrientation(cameraId, displayRotation));
        }
    }

    /**
     * Called from outside the encoder thread, it waits under lockObject until run() clears
     * threadStarted. Calling it on the encoder thread would block the loop that must process
     * MSG_QUIT.
     */
    public void release() {
        if (previewView != null) {
            previewView.release();
            previewView = null;
        }
        synchronized (lockObject) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(MSG_QUIT));
                while (threadStarted) {
                    try {
                        lockObject.wait();
                    } catch (InterruptedException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
        }
        if (previewRenderer != null) {
            previewRenderer.destroy();
            previewRenderer = null;
        }
    }

    private void quitThread() {
        // Throws if an encoder is still present, meaning a stop was never completed by drawFrame.
        if (videoEncoder != null) {
            throw new RuntimeException("Encoder wasn't released");
        }
        if (previewRenderer != null && previewRenderer.isActive()) {
            previewRenderer.release();
        }
        releaseEglResources();
        // Make sure we stop any tasks that process bitmaps.
        workerHandler.removeCallbacksAndMessages(null);
        handlerThread.quit();
        Looper.myLooper().quit();
    }

    /**
     * Does nothing without a camera; otherwise stops the preview, clears per-camera state and
     * cancels pending focus and zoom messages.
     */
    private void releaseCamera() {
        if (camera != null) {
            Log.i(TAG, "Releasing camera");
            if (previewing) eventBus.d(new PreviewStoppedEvent());
            camera.stopPreview();
            previewing = false;
            camera.release();
            camera = null;
            cameraId = -1;
            recordingHint = false;
            tapToFocusSupported = false;
            focusHandler.removeCallbacksAndMessages(null);
            zoomSupported = false;
            zoomHandler.removeCallbacksAndMessages(null);
            eventBus.d(new CameraReleasedEvent());
        }
    }

    /**
     * Encoder surfaces are released before the texture and surfaces of the shared context, which
     * is released last.
     */
    private void releaseEglResources() {
        surfaceReady = false;
        releaseFilterResources();
        if (cameraTexture != null) {
            offscreenSurface.makeCurrent();
            GlUtil.deleteTexture(oesTextureId);
            cameraTexture.release();
            cameraTexture = null;
            offscreenSurface.release();
            offscreenSurface = null;
            eglCore.release();
            eglCore = null;
        }
    }

    /**
     * Throws if an earlier encoder or its surfaces are still present. The window surface wraps the
     * encoder's input surface on the shared eglCore, so frames drawn there go to the encoder.
     */
    private void startEncoder(CameraSize videoSize, int fps, int bitRate, int iFrameInterval, RecordingOutput output) {
        if (videoEncoder != null) {
            throw new RuntimeException("Encoder wasn't released");
        }
        videoEncoder = new VideoEncoder(videoSize.width(), videoSize.height(), fps, bitRate, iFrameInterval, output);
        if (encoderWindow != null || recordingFilter != null) {
            throw new RuntimeException("Encoder EglResources were not released.");
        }
        encoderWindow = new EglWindowSurface(eglCore, videoEncoder.getInputSurface(), true);
        encoderWindow.makeCurrent();

        recordingFilter = new FrameRenderer(new EglCore(EglCore.EglTarget.TEXTURE_EXT), false, HVTView.ScaleMode.LEVELED, 1.0f);
        recordingFilter.setWatermarkVisible(mirrored);
        // Forces drawFrame to send sizes to the new filter before its first frame.
        needsFilterUpdate = true;
    }

    /**
     * Keyed on encoderWindow, since startEncoder always creates it together with recordingFilter.
     */
    private void releaseFilterResources() {
        if (encoderWindow != null) {
            recordingFilter.release();
            recordingFilter = null;
            encoderWindow.releaseSurface();
            encoderWindow = null;
        }
    }

    /**
     * refreshFocus may switch the recording hint and focus mode to video before the callbacks
     * learn that recording started.
     */
    private void handleStartRecording() {
        recording = true;
        refreshFocus();
        outputCallbacks.onRecordingChanged(recording);
        Log.i(TAG, "handleStartRecording");
    }

    /**
     * Only sets a flag; drawFrame finishes the recording on the next frame drawn while recording.
     */
    private void handleStopRecording() {
        stopRequested = true;
        Log.i(TAG, "handleStopRecording");
    }

    /**
     * Focuses on the area in FOCUS_MODE_AUTO, with a timeout that restores the default mode. A
     * failed autofocus is retried while it is still the latest request and less than 500 ms old;
     * otherwise the default mode is restored. On success, scheduleRefocus false schedules a return
     * to the default mode after focusHoldMs.
     */
    private void handleTapToFocus(Rect focusArea, final boolean scheduleRefocus) {
        if (camera == null || !tapToFocusSupported) {
            if (camera == null) {
                Log.w(TAG, "Called handleTapToFocus when camera is null");
            } else {
                Log.w(TAG, "Called handleTapToFocus in camera that does not support it.");
            }
            return;
        }
        focusPending = true;
        focusHandler.removeCallbacksAndMessages(null);
        camera.cancelAutoFocus();
        Camera.Parameters params = camera.getParameters();
        String focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
        params.setFocusMode(focusMode);
        // A single area with weight 1000, the top of the Camera.Area weight range.
        params.setFocusAreas(C_2.i(new Camera.Area[]{new Camera.Area(focusArea, 1000)}));
        try {
            camera.setParameters(params);
        } catch (RuntimeException e) {
            Log.e(TAG, "Unable to set tap to focus parameters" + e);
        }
        // Fall back to the default focus mode if auto focus does not complete in time.
        final Rect currentFocusArea = focusArea;
        focusHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "Focus timeout reached");
                applyFocusMode(false);
            }
        }, focusTimeoutMs);
        try {
            camera.autoFocus(new Camera.AutoFocusCallback() {

                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    // stop the timeout from triggering
                    focusHandler.removeCallbacksAndMessages(null);
                    if (success) {
                        notifyPreviewFlag(scheduleRefocus);
                        // schedule refocus if required
                        if (!scheduleRefocus) {
                            focusHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    applyFocusMode(false);
                                }
                            }, focusHoldMs);
                        }
                        return;
                    }
                    // Retry if this is still the latest focus request and it was made recently.
                    if (camera == CameraEncoder.this.camera &&
                            currentFocusArea == CameraEncoder.this.focusArea &&
                            System.currentTimeMillis() - focusTimestamp < 500) {
                        // try again
                        handleTapToFocus(currentFocusArea, scheduleRefocus);
                    } else {
                        applyFocusMode(false);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Exception when setting focus", e);
        }
    }

    /**
     * Posted to the main thread so PreviewView is only touched there; the flag is the
     * scheduleRefocus value of the tap.
     */
    private void notifyPreviewFlag(final boolean flag) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (previewView != null) {
                    previewView.setPreviewActive(flag);
                }
            }
        });
    }
}
