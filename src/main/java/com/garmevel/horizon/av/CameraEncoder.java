/*
 * Drives camera preview and video encoding from one handler thread. Public methods only post work
 * there, except onHostActivityPaused and surface destruction (and release through the first),
 * which block for up to three seconds; so GL, camera and recording state are touched on that
 * thread alone. Each frame callback draws the same external texture twice, to the display and to
 * the encoder input, with the yaw and scale looked up for that frame's timestamp. A recording
 * takes one muxer through reset then startRecording. It lives in a VideoRecording whose drain
 * thread feeds the muxer, and it is torn down back on the CameraEncoder thread.
 */
package com.garmevel.horizon.av;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.common.eventbus.EventBus;
import com.garmevel.horizon.av.events.CameraOpenedEvent;
import com.garmevel.horizon.av.events.PreviewStartedEvent;
import com.garmevel.horizon.gles.EglCore;
import com.garmevel.horizon.gles.FullFrameRect;
import com.garmevel.horizon.gles.Texture2dProgram;
import com.garmevel.horizon.gles.Texture2dProgram.ProgramType;
import com.garmevel.horizon.gles.WindowSurface;
import com.garmevel.horizon.helpers.CameraHelper;
import com.garmevel.horizon.helpers.CameraHelper.CompatibilityMode;
import com.garmevel.horizon.utils.CameraUtils;
import com.garmevel.horizon.view.GLCameraEncoderView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Opens the camera with CameraHelper's settings, shows its frames on the preview display and
 * records them into the muxer's video track.
 * <p>
 * Camera and GL work runs on one thread ("CameraEncoder"). The camera's frames arrive in a
 * SurfaceTexture; for each frame the FrameParametersManager gives {yaw, scale}, the display gets
 * the crop window (FullFrameRect in preview) and, while recording, the video encoder's input
 * surface gets the leveled frame (FullFrameRect not in preview). A second thread ("VideoEncoder")
 * takes the encoder's output into the muxer. Pause and release must not come while recording
 * (AVRecorder holds them back until the muxer has finished).
 */
public class CameraEncoder implements SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "CameraEncoder";

    /** Filters for applyFilter. */
    public static final int FILTER_NONE = 0;
    public static final int FILTER_BLACK_WHITE = 1;

    private static final String VIDEO_MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * 10 000 µs = 10 ms per output poll; together with MAX_IDLE_POLLS_AT_END this gives 100 × 10
     * ms, the one second of idle time allowed at the end.
     */
    private static final long DRAIN_TIMEOUT_US = 10000;
    /** After the end of input, polls without output before giving up on the end of stream (1 s). */
    private static final int MAX_IDLE_POLLS_AT_END = 100;
    /**
     * Longest time runAndWait blocks. After that the caller goes on even if the task is still
     * running.
     */
    private static final long WAIT_TIMEOUT_MS = 3000;

    /**
     * Gets CameraOpenedEvent and PreviewStartedEvent, both posted from the CameraEncoder thread.
     */
    private final EventBus mEventBus;
    private final HandlerThread mThread;
    private final Handler mHandler;
    /**
     * Read on every frame without a null check, so it must be set before the camera is resumed.
     */
    private FrameParametersManager mFrameParametersManager;
    /**
     * Read and written only in setPreviewDisplay, to unhook the previous view's callback.
     */
    private GLCameraEncoderView mDisplayView;
    /**
     * Passed from reset to startRecording across threads and cleared when taken, so each muxer
     * serves one recording only.
     */
    private volatile Muxer mMuxer;

    // The rest belongs to the CameraEncoder thread.
    private EglCore mEglCore;
    /**
     * A 1×1 pbuffer made current whenever no window surface is, so GL objects can be made and
     * freed with no display attached.
     */
    private EGLSurface mOffscreenSurface;
    /**
     * The view's Surface, kept even while GL is down so resume can wrap it.
     */
    private Surface mDisplayTarget;
    private WindowSurface mDisplaySurface;
    /**
     * Viewport size of the display, 0 until the surface size is known; kept across pause for
     * resume.
     */
    private int mDisplayWidth;
    private int mDisplayHeight;
    private FullFrameRect mPreviewRect;
    /**
     * The external texture the camera fills through mCameraTexture; both the preview draw and the
     * recording draw read it.
     */
    private int mTextureId;
    private SurfaceTexture mCameraTexture;
    /**
     * Reused on every frame for the SurfaceTexture transform instead of allocating a new array.
     */
    private final float[] mTexMatrix = new float[16];
    private Camera mCamera;
    /** The camera to open, -1 for the first one facing as CameraHelper says. */
    private int mCameraId = -1;
    /**
     * Preview size the camera actually accepted, 0 until a camera has opened; a new recording
     * takes its source size from it.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * The wanted torch state, kept across camera switches and applied again by applyTorch on each
     * open.
     */
    private boolean mTorchOn;
    /**
     * Kept so that programs rebuilt in resume or startVideo use the current filter.
     */
    private ProgramType mProgramType = ProgramType.TEXTURE_EXT;
    /**
     * 100 keeps CameraHelper's bitrate as it is; see videoBitrate.
     */
    private int mBitratePercent = 100;
    /**
     * Non-null from startVideo until stopVideo. The drain thread holds its own reference and
     * finishes after this field is cleared.
     */
    private VideoRecording mRecording;

    /**
     * The thread starts at once and lives until release; no camera or GL is opened before
     * onHostActivityResumed.
     */
    public CameraEncoder(EventBus eventBus) {
        mEventBus = eventBus;
        mThread = new HandlerThread("CameraEncoder");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    public void setFrameParametersManager(FrameParametersManager frameParametersManager) {
        mFrameParametersManager = frameParametersManager;
    }

    /**
     * Sets the view the preview is drawn into (null for none).
     */
    public void setPreviewDisplay(GLCameraEncoderView display) {
        // The old view's callback is removed first, so its surface events cannot later replace the
        // new target.
        if (mDisplayView != null) {
            mDisplayView.getHolder().removeCallback(mDisplayCallback);
        }
        mDisplayView = display;
        Surface surface = null;
        Rect frame = null;
        if (display != null) {
            SurfaceHolder holder = display.getHolder();
            holder.addCallback(mDisplayCallback);
            // A callback added after the surface exists gets no surfaceCreated, so an already
            // valid surface and its size are taken here; otherwise the callbacks deliver them
            // later.
            if (holder.getSurface() != null && holder.getSurface().isValid()) {
                surface = holder.getSurface();
                frame = holder.getSurfaceFrame();
            }
        }
        // Copied into finals for the posted task; the EGL side changes only on the CameraEncoder
        // thread.
        final Surface target = surface;
        final Rect size = frame;
        post(new Runnable() {
            @Override
            public void run() {
                setDisplayTarget(target);
                if (size != null) {
                    setDisplaySize(size.width(), size.height());
                }
            }
        });
    }

    /**
     * Sets up GL and opens the camera; the preview starts as soon as it is open.
     */
    public void onHostActivityResumed() {
        post(new Runnable() {
            @Override
            public void run() {
                resume();
            }
        });
    }

    /**
     * Releases the camera and GL, and waits for it.
     */
    public void onHostActivityPaused() {
        // Blocks for up to WAIT_TIMEOUT_MS, so the camera and GL are normally down before the
        // caller goes on.
        runAndWait(new Runnable() {
            @Override
            public void run() {
                pause();
            }
        });
    }

    public void release() {
        // Order matters: pause first tears down the camera and GL, then the view is unhooked, and
        // quitSafely still runs the tasks already due, such as a posted recording finish, before
        // the looper stops.
        onHostActivityPaused();
        setPreviewDisplay(null);
        mThread.quitSafely();
    }

    /**
     * Switches to the next camera, if there is more than one.
     */
    public void requestOtherCamera() {
        post(new Runnable() {
            @Override
            public void run() {
                // Needs an open camera, so it does nothing while paused. Example: with 2 cameras
                // and id 1, (1 + 1) % 2 = 0 opens camera 0.
                int count = Camera.getNumberOfCameras();
                if (count > 1 && mCamera != null) {
                    mCameraId = (mCameraId + 1) % count;
                    openCamera();
                }
            }
        });
    }

    /**
     * Opens the camera with this id (now, or when resumed); the preview starts again.
     */
    public void requestCamera(final int cameraId) {
        post(new Runnable() {
            @Override
            public void run() {
                // Stored even while paused, so resume opens this camera. An id out of range falls
                // back to the facing CameraHelper wants.
                mCameraId = cameraId;
                if (mEglCore != null) {
                    openCamera();
                }
            }
        });
    }

    /**
     * Turns the torch on or off, where the camera has one.
     */
    public void toggleFlashMode() {
        post(new Runnable() {
            @Override
            public void run() {
                // Toggled even with no camera, so the state carries over to the next open.
                // setParameters runs only where the torch is supported.
                mTorchOn = !mTorchOn;
                if (mCamera != null) {
                    Camera.Parameters params = mCamera.getParameters();
                    if (applyTorch(params)) {
                        mCamera.setParameters(params);
                    }
                }
            }
        });
    }

    /**
     * Draws preview and recording with FILTER_NONE or FILTER_BLACK_WHITE.
     */
    public void applyFilter(int filter) {
        // The filter is checked on the caller's thread, so a bad value throws there and not on the
        // CameraEncoder thread.
        final ProgramType type;
        switch (filter) {
            case FILTER_NONE:
                type = ProgramType.TEXTURE_EXT;
                break;
            case FILTER_BLACK_WHITE:
                type = ProgramType.TEXTURE_EXT_BW;
                break;
            default:
                throw new IllegalArgumentException("Unknown filter " + filter);
        }
        post(new Runnable() {
            @Override
            public void run() {
                mProgramType = type;
                if (mEglCore != null) {
                    // A program can only be built with a context current. Each rect gets its own
                    // new program instance.
                    mEglCore.makeCurrent(mOffscreenSurface);
                    mPreviewRect.changeProgram(new Texture2dProgram(type));
                    if (mRecording != null) {
                        mRecording.frameRect.changeProgram(new Texture2dProgram(type));
                    }
                }
            }
        });
    }

    /**
     * Sets the video bitrate to this percentage of CameraHelper's, from now on (also in a running
     * recording).
     */
    public void adjustBitrate(final int bitratePercent) {
        post(new Runnable() {
            @Override
            public void run() {
                // Kept so a later recording starts at this rate; a running encoder gets it through
                // setParameters.
                mBitratePercent = bitratePercent;
                if (mRecording != null) {
                    Bundle params = new Bundle();
                    params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, videoBitrate());
                    mRecording.encoder.setParameters(params);
                }
            }
        });
    }

    /**
     * Sets the muxer of the next recording.
     */
    public void reset(Muxer muxer) {
        mMuxer = muxer;
    }

    public void startRecording() {
        // The muxer is taken and cleared on the caller's thread, so a second startRecording
        // without reset throws here.
        final Muxer muxer = mMuxer;
        if (muxer == null) {
            throw new IllegalStateException("reset(Muxer) must come before each recording");
        }
        mMuxer = null;
        post(new Runnable() {
            @Override
            public void run() {
                startVideo(muxer);
            }
        });
    }

    /**
     * Ends the recording; the muxer finishes once the encoder has delivered its last frames.
     */
    public void stopRecording() {
        post(new Runnable() {
            @Override
            public void run() {
                stopVideo();
            }
        });
    }

    // **************************************
    // CameraEncoder thread
    // **************************************

    private void resume() {
        // Already resumed: a second call leaves the running camera alone.
        if (mEglCore != null) {
            return;
        }
        mEglCore = new EglCore();
        // GL calls need a current surface; the pbuffer serves until a display surface exists.
        mOffscreenSurface = mEglCore.createOffscreenSurface(1, 1);
        mEglCore.makeCurrent(mOffscreenSurface);
        // true marks the preview rect; the recording's rect is built with false.
        mPreviewRect = new FullFrameRect(new Texture2dProgram(mProgramType), true);
        mTextureId = mPreviewRect.createTextureObject();
        mCameraTexture = new SurfaceTexture(mTextureId);
        // Frame callbacks come through mHandler, so onFrameAvailable runs on the same thread as
        // the rest of the GL code.
        mCameraTexture.setOnFrameAvailableListener(this, mHandler);
        // A display surface or size that arrived while paused is applied now.
        if (mDisplayTarget != null) {
            mDisplaySurface = new WindowSurface(mEglCore, mDisplayTarget);
        }
        if (mDisplayWidth > 0 && mDisplayHeight > 0) {
            mPreviewRect.setSize(mDisplayWidth, mDisplayHeight);
        }
        openCamera();
    }

    private void pause() {
        // The camera goes first, so no new frames arrive into a texture about to be freed.
        releaseCamera();
        if (mEglCore == null) {
            return;
        }
        // The pbuffer is made current so the window surface can be released and the texture
        // deleted inside the context.
        mEglCore.makeCurrent(mOffscreenSurface);
        if (mDisplaySurface != null) {
            mDisplaySurface.releaseEglSurface();
            mDisplaySurface = null;
        }
        // Unhooking the listener, together with the identity check in onFrameAvailable, keeps
        // callbacks already queued from touching released objects.
        mCameraTexture.setOnFrameAvailableListener(null);
        mCameraTexture.release();
        mCameraTexture = null;
        GLES20.glDeleteTextures(1, new int[] {mTextureId}, 0);
        mPreviewRect.release();
        mPreviewRect = null;
        mEglCore.releaseSurface(mOffscreenSurface);
        mEglCore.release();
        mEglCore = null;
    }

    private void openCamera() {
        // Any open camera is closed first, so switching cameras reuses this whole path.
        releaseCamera();
        int count = Camera.getNumberOfCameras();
        // An mCameraId in [0, count) is used as is. Otherwise, as with -1 on the first open,
        // findCamera picks by the facing CameraHelper wants.
        int id = mCameraId >= 0 && mCameraId < count ? mCameraId : findCamera(count,
                CameraHelper.my().isUsingBackCamera() ? Camera.CameraInfo.CAMERA_FACING_BACK
                        : Camera.CameraInfo.CAMERA_FACING_FRONT);
        if (id < 0) {
            // Only when count is 0. Thrown inside a posted task, it propagates out of the looper's
            // loop.
            throw new CameraFailedException();
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The facing read here goes into CameraHelper and into CameraOpenedEvent.
        Camera.getCameraInfo(id, info);
        try {
            mCamera = Camera.open(id);
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot open camera " + id, e);
            throw new CameraFailedException();
        }
        // Stored only after a successful open, so the id always matches the camera in use.
        mCameraId = id;

        CameraHelper helper = CameraHelper.my();
        // CameraHelper's sizes and bitrate follow the camera in use.
        helper.setUsingBackCamera(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK);
        Camera.Parameters params = mCamera.getParameters();
        CameraUtils.choosePreviewSize(params, (int) helper.getWidth(), (int) helper.getHeight());
        // getFrameRate is in thousandths of a frame per second; startVideo divides it by 1000 for
        // the encoder.
        CameraUtils.chooseFixedPreviewFps(params, helper.getFrameRate());
        if (helper.getCompatibilityMode() != CompatibilityMode.ON) {
            // ON leaves the camera's own focus and recording settings, for devices that misbehave
            // with them; FOCUS_ADJUSTMENT focuses as for pictures, which refocuses quicker.
            params.setRecordingHint(true);
            String focusMode = helper.getCompatibilityMode() == CompatibilityMode.FOCUS_ADJUSTMENT
                    ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
            // A focus mode the camera lacks is left unset rather than making setParameters fail.
            if (isSupported(params.getSupportedFocusModes(), focusMode)) {
                params.setFocusMode(focusMode);
            }
        }
        if (params.isVideoStabilizationSupported()) {
            params.setVideoStabilization(helper.useStabilization());
        }
        // The torch state survives a camera switch; on a camera without a torch the flash mode is
        // left as it is.
        applyTorch(params);
        try {
            mCamera.setParameters(params);
            // Frames go into mCameraTexture from startPreview on.
            mCamera.setPreviewTexture(mCameraTexture);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot set up camera " + id, e);
            // The half set-up camera is released before the exception leaves this method.
            releaseCamera();
            throw new CameraFailedException();
        }

        // Read back because the preview size used for drawing must be the one the camera accepted,
        // not the one asked for.
        params = mCamera.getParameters();
        Camera.Size size = params.getPreviewSize();
        mPreviewWidth = size.width;
        mPreviewHeight = size.height;
        // Switching cameras during a recording can change the source size, so the running
        // recording's rect is updated too.
        mPreviewRect.setSourceSize(mPreviewWidth, mPreviewHeight);
        if (mRecording != null) {
            mRecording.frameRect.setSourceSize(mPreviewWidth, mPreviewHeight);
        }
        // Subscribers get the final parameters and facing before the preview runs.
        mEventBus.post(new CameraOpenedEvent(params, info.facing));

        mCamera.startPreview();
        mEventBus.post(new PreviewStartedEvent());
    }

    /**
     * Gives the first id with that facing, else 0 if any camera exists, else -1. Example: one
     * front camera with back wanted gives 0.
     */
    private static int findCamera(int count, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return count > 0 ? 0 : -1;
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // mCamera is cleared so later calls see no camera.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Sets the torch in the parameters as toggled; false where the camera has none.
     */
    private boolean applyTorch(Camera.Parameters params) {
        // Also false when the camera reports no flash modes at all.
        if (!isSupported(params.getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_TORCH)) {
            return false;
        }
        params.setFlashMode(mTorchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        return true;
    }

    /**
     * A null list of modes counts as unsupported.
     */
    private static boolean isSupported(List<String> modes, String mode) {
        return modes != null && modes.contains(mode);
    }

    private void setDisplayTarget(Surface surface) {
        // The pbuffer is made current so that the window surface is not current while it is
        // released.
        if (mDisplaySurface != null) {
            mEglCore.makeCurrent(mOffscreenSurface);
            // The Surface is the view's: only the EGL surface is ours to release.
            mDisplaySurface.releaseEglSurface();
            mDisplaySurface = null;
        }
        mDisplayTarget = surface;
        // With GL down only the Surface is kept; resume wraps it later.
        if (surface != null && mEglCore != null) {
            mDisplaySurface = new WindowSurface(mEglCore, surface);
        }
    }

    private void setDisplaySize(int width, int height) {
        mDisplayWidth = width;
        mDisplayHeight = height;
        // Before resume there is no rect; the size is kept and applied in resume.
        if (mPreviewRect != null) {
            mPreviewRect.setSize(width, height);
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Called on this thread; a frame may still come from a texture released since.
        if (surfaceTexture != mCameraTexture) {
            return;
        }
        // updateTexImage needs a current context. The display surface serves when present, since
        // it is drawn to first.
        if (mDisplaySurface != null) {
            mDisplaySurface.makeCurrent();
        } else {
            mEglCore.makeCurrent(mOffscreenSurface);
        }
        // Latches the newest camera frame into mTextureId; without this call, later frames stop
        // arriving.
        mCameraTexture.updateTexImage();
        mCameraTexture.getTransformMatrix(mTexMatrix);
        // In nanoseconds; the same value looks up the frame parameters and stamps the encoded
        // frame.
        long timestamp = mCameraTexture.getTimestamp();
        if (timestamp == 0) {
            // Some cameras leave frames unstamped; the frames' clock is System.nanoTime's.
            timestamp = System.nanoTime();
        }
        // Both draws use the same yaw and scale, so the preview and the recording match.
        float[] frameParams = mFrameParametersManager.getFrameParamsForTimestamp(timestamp);
        float yaw = frameParams[0];
        float scale = frameParams[1];

        if (mDisplaySurface != null) {
            // The viewport is set for each target, since the display and the encoder have
            // different sizes.
            GLES20.glViewport(0, 0, mDisplayWidth, mDisplayHeight);
            mPreviewRect.drawFrame(mTextureId, mTexMatrix, yaw, scale);
            mDisplaySurface.swapBuffers();
        }
        if (mRecording != null && mRecording.inputSurface != null) {
            mRecording.inputSurface.makeCurrent();
            GLES20.glViewport(0, 0, mRecording.width, mRecording.height);
            mRecording.frameRect.drawFrame(mTextureId, mTexMatrix, yaw, scale);
            // The encoder gets the frame's nanosecond timestamp before swapBuffers submits the
            // frame.
            mRecording.inputSurface.setPresentationTime(timestamp);
            mRecording.inputSurface.swapBuffers();
        }
    }

    private int videoBitrate() {
        // Computed in long so the product cannot overflow int: 20,000,000 × 150 = 3,000,000,000 is
        // past Integer.MAX_VALUE, and the result after / 100 is 30,000,000.
        return (int) ((long) CameraHelper.my().getVideoBitRate() * mBitratePercent / 100);
    }

    private void startVideo(Muxer muxer) {
        // Needs the context and camera texture built in resume.
        if (mEglCore == null) {
            throw new IllegalStateException("Recording needs the camera resumed");
        }
        if (mRecording != null) {
            throw new IllegalStateException("Already recording");
        }
        CameraHelper helper = CameraHelper.my();
        // Encoders want even sizes.
        int width = (int) helper.getWidth() & ~1;
        // & ~1 clears the lowest bit: 1081 becomes 1080, and 1080 stays.
        int height = (int) helper.getHeight() & ~1;
        MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate());
        // Example: 30000 becomes 30 frames per second.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, helper.getFrameRate() / 1000);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, helper.getIFrameInterval());
        MediaCodec encoder;
        try {
            encoder = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // MediaCodec requires this order: configure, then createInputSurface, then start.
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        Surface input = encoder.createInputSurface();
        encoder.start();

        // The WindowSurface and the program are made with the context current on the pbuffer.
        mEglCore.makeCurrent(mOffscreenSurface);
        // Without an input surface no frame can be fed; the track then only gets its format.
        WindowSurface inputSurface = input != null ? new WindowSurface(mEglCore, input) : null;
        // A rect and program of its own, apart from the preview's, sized to the encoder's frame.
        FullFrameRect frameRect = new FullFrameRect(new Texture2dProgram(mProgramType), false);
        frameRect.setSize(width, height);
        // Before any camera has opened the preview size is 0; openCamera then sets the source size
        // through mRecording.
        if (mPreviewWidth > 0) {
            frameRect.setSourceSize(mPreviewWidth, mPreviewHeight);
        }
        mRecording = new VideoRecording(encoder, inputSurface, frameRect, width, height, muxer);
        helper.setIsRecording(true);
        // The drain thread does all muxer writes; this thread only draws frames into the encoder.
        new Thread(mRecording, "VideoEncoder").start();
    }

    private void stopVideo() {
        if (mRecording == null) {
            return;
        }
        if (mRecording.inputSurface != null) {
            // End of input is signalled only for an encoder fed by a surface, since
            // signalEndOfInputStream applies only there.
            mRecording.encoder.signalEndOfInputStream();
        }
        // endRequested lets the drain give up on idle polls. Clearing mRecording stops further
        // frames and lets the next startVideo go ahead, while the drain thread works on with its
        // own reference.
        mRecording.endRequested = true;
        mRecording = null;
        CameraHelper.my().setIsRecording(false);
    }

    /**
     * Runs the task on the CameraEncoder thread, unless that thread has died (a
     * CameraFailedException ends it).
     */
    private void post(Runnable task) {
        // After the thread has died, tasks are skipped without any error reaching the caller.
        if (mThread.isAlive()) {
            mHandler.post(task);
        }
    }

    private void runAndWait(final Runnable task) {
        // Runs inline when already on the thread; posting and waiting there would block on itself
        // until the timeout.
        if (Looper.myLooper() == mThread.getLooper()) {
            task.run();
            return;
        }
        if (!mThread.isAlive()) {
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        // post returns false once the looper is quitting; then there is nothing to wait for.
        boolean posted = mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    // In finally, so a failing task still releases the waiting caller.
                    done.countDown();
                }
            }
        });
        if (!posted) {
            return;
        }
        try {
            // On timeout the caller goes on while the task may still be running.
            done.await(WAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller.
            Thread.currentThread().interrupt();
        }
    }

    private final SurfaceHolder.Callback mDisplayCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The Surface is read on the callback's thread and handed to the CameraEncoder thread.
            final Surface surface = holder.getSurface();
            post(new Runnable() {
                @Override
                public void run() {
                    setDisplayTarget(surface);
                }
            });
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, final int width, final int height) {
            // The new size reaches the rect on the GL thread, before frames are drawn at that
            // size.
            post(new Runnable() {
                @Override
                public void run() {
                    setDisplaySize(width, height);
                }
            });
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The surface goes away when this returns, so the EGL surface must be gone before.
            runAndWait(new Runnable() {
                @Override
                public void run() {
                    setDisplayTarget(null);
                }
            });
        }
    };

    /**
     * The video encoder of one recording. Its input surface is drawn on the CameraEncoder thread;
     * its own thread takes the output into the muxer until the end of the stream, then hands the
     * encoder back to the CameraEncoder thread to be released.
     */
    private final class VideoRecording implements Runnable {
        final MediaCodec encoder;
        /** Null when the encoder gave no input surface. */
        final WindowSurface inputSurface;
        final FullFrameRect frameRect;
        final int width;
        final int height;
        final Muxer muxer;
        /**
         * Set by stopVideo on the CameraEncoder thread and read by the drain thread, hence
         * volatile.
         */
        volatile boolean endRequested;

        VideoRecording(MediaCodec encoder, WindowSurface inputSurface, FullFrameRect frameRect, int width, int height,
                       Muxer muxer) {
            this.encoder = encoder;
            this.inputSurface = inputSurface;
            this.frameRect = frameRect;
            this.width = width;
            this.height = height;
            this.muxer = muxer;
        }

        @Override
        public void run() {
            try {
                // drain returns on end of stream or on idle timeout; a codec IllegalStateException
                // also ends it, and in every case finish is posted.
                drain();
            } catch (IllegalStateException e) {
                Log.e(TAG, "Video encoder failed", e);
            } finally {
                // GL objects must be released on the CameraEncoder thread, which owns the context.
                post(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        }

        private void drain() {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // -1 until INFO_OUTPUT_FORMAT_CHANGED adds the track, which the encoder reports before
            // its first data buffer.
            int track = -1;
            int idlePolls = 0;
            while (true) {
                int index = encoder.dequeueOutputBuffer(info, DRAIN_TIMEOUT_US);
                // 10 ms with no output. Idle polls are counted only after endRequested; 100 in a
                // row, about 1 s, end a drain fed by a surface, and any data buffer resets the
                // count.
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // With no input surface nothing was fed, so no end of stream will come; else
                    // it is waited for, though not forever, as some encoders never send it.
                    if (endRequested && (inputSurface == null || ++idlePolls >= MAX_IDLE_POLLS_AT_END)) {
                        return;
                    }
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The output format carries the codec's configuration, so the track is added
                    // from it and not from the input format.
                    track = muxer.addTrack(encoder.getOutputFormat());
                } else if (index >= 0) {
                    idlePolls = 0;
                    // A true result from writeEncoderOutput triggers the request for a new sync
                    // frame.
                    if (muxer.writeEncoderOutput(track, encoder, index, info)) {
                        // The frames dropped before the audio track came may hold the key frame
                        // the next ones depend on: the encoder starts over with a new one.
                        Bundle params = new Bundle();
                        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                        encoder.setParameters(params);
                    }
                    // The end-of-stream buffer has already gone to the muxer; only then does the
                    // loop end.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return;
                    }
                }
            }
        }

        /** On the CameraEncoder thread, after the drain. */
        private void finish() {
            try {
                // mEglCore is null only after pause, which the class comment keeps from coming
                // while recording.
                if (mEglCore != null) {
                    mEglCore.makeCurrent(mOffscreenSurface);
                }
                if (inputSurface != null) {
                    inputSurface.release();
                }
                frameRect.release();
                // Stopped and released after its surface and rect, whose GL objects are freed
                // while the context is still current.
                encoder.stop();
                encoder.release();
            } finally {
                // Also when something failed, so that the muxer still closes the file.
                muxer.endTrack();
            }
        }
    }
}
