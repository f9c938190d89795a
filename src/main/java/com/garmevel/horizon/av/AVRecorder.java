/*
 * Coordinates a camera encoder, a microphone encoder and a frame-parameters manager over a private
 * Guava EventBus, and tracks progress in a volatile state machine. Host calls drive some
 * transitions: requestCamera sets INITIALIZING, startRecording sets STARTING_RECORDING,
 * stopRecording sets STOPPING and reset sets STOPPED. Bus events drive the rest: all muxer tracks
 * started sets RECORDING, and preview started or muxer finished sets STOPPED. Every listener
 * callback is posted to the main looper. Pause and release requests made while busy are held back
 * and replayed when the muxer finishes.
 */
package com.garmevel.horizon.av;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.common.eventbus.DeadEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.garmevel.horizon.av.events.CameraOpenedEvent;
import com.garmevel.horizon.av.events.MuxerFinishedEvent;
import com.garmevel.horizon.av.events.MuxerStartedAllTracksEvent;
import com.garmevel.horizon.av.events.PreviewStartedEvent;
import com.garmevel.horizon.av.events.SensorNotRespondingEvent;
import com.garmevel.horizon.av.events.SensorRespondedEvent;
import com.garmevel.horizon.view.GLCameraEncoderView;

import java.io.File;

public class AVRecorder {
    private static final String TAG = "AVRecorder";
    private EventBus mEventBus;

    /**
     * Created with the no-argument Handler constructor, so it binds to the looper of the thread
     * that builds the recorder, and that thread must have one.
     */
    Handler mStopRecHandler = new Handler();
    AVRecorderListener mListener = null;
    private Handler mMainHandler;
    public CameraEncoder mCamEncoder;
    private MicrophoneEncoder mMicEncoder;
    public FrameParametersManager mFrameParametersManager;
    /**
     * Volatile because bus handlers and host calls may run on different threads and all read or
     * write this field.
     */
    public volatile RecordingStatus recordingStatus = RecordingStatus.INITIALIZING;
    /**
     * Record a pause or release requested while busy, so that onMuxerFinished can replay it once
     * the status is STOPPED.
     */
    boolean shouldCallActivityPaused = false, shouldCallRelease = false;


    /**
     * isBusyRecording counts every state except INITIALIZING and STOPPED as busy.
     */
    public enum RecordingStatus {
        INITIALIZING,
        STARTING_RECORDING,
        RECORDING,
        STOPPING_WITH_LOGO,
        STOPPING,
        STOPPED
    }

    public AVRecorder(Context context, AVRecorderListener listener) {
        mListener = listener;
        mMainHandler = new Handler(Looper.getMainLooper());
        mEventBus = new EventBus("AVrecorder Bus");
        // Registered before the managers are built, so any event they post while being constructed
        // is delivered here.
        mEventBus.register(this);

        //Create the managers
        mFrameParametersManager = new FrameParametersManager(context, this, mEventBus);
        mCamEncoder = new CameraEncoder(mEventBus);
        mCamEncoder.setFrameParametersManager(mFrameParametersManager);
        mMicEncoder = new MicrophoneEncoder();
    }

    public void release() {
        // While busy, only the flag is set; the real release runs later from onMuxerFinished.
        if (isBusyRecording()) {
            shouldCallRelease = true;
        } else {
            //Stop all encoders
            mCamEncoder.release();
            mMicEncoder.release();
            mFrameParametersManager.release();
            // From here on, bus events no longer reach this object, and already-posted runnables
            // skip the listener because they check it for null.
            mEventBus.unregister(this);
            mListener = null;
        }
    }

    public void onHostActivityPaused() {
        if (isBusyRecording()) {
            shouldCallActivityPaused = true;
        } else {
            mCamEncoder.onHostActivityPaused();
            mFrameParametersManager.onHostActivityPaused();
        }
    }

    /**
     * Unlike pause, resume is never deferred; it is forwarded at once whatever the status.
     */
    public void onHostActivityResumed() {
//Start the sensor stuff again
        mCamEncoder.onHostActivityResumed();
        mFrameParametersManager.onHostActivityResumed();
    }

    public void setPreviewDisplay(GLCameraEncoderView previewDisplay) {
        mCamEncoder.setPreviewDisplay(previewDisplay);
    }

    public void applyFilter(int filter) {
        mCamEncoder.applyFilter(filter);
    }

    public void requestOtherCamera() {
        mCamEncoder.requestOtherCamera();
    }

    public void toggleFlash() {
        mCamEncoder.toggleFlashMode();
    }

    /**
     * Request a camera by its id.
     */
    public void requestCamera(int cameraId) {
        // Keeps isBusyRecording false until the preview-started event moves the status to STOPPED.
        recordingStatus = RecordingStatus.INITIALIZING;
        mCamEncoder.requestCamera(cameraId);
    }

    public void adjustVideoBitrate(int bitrateFactor) {
        mCamEncoder.adjustBitrate(bitrateFactor);
    }

    public void startRecording() {
        // The status becomes RECORDING only when the muxer reports that all tracks have started,
        // so a stopRecording call made before then is ignored.
        recordingStatus = RecordingStatus.STARTING_RECORDING;
        mMicEncoder.startRecording();
        mCamEncoder.startRecording();
    }

    public boolean isBusyRecording() {
        return (recordingStatus == RecordingStatus.RECORDING ||
                recordingStatus == RecordingStatus.STARTING_RECORDING ||
                recordingStatus == RecordingStatus.STOPPING_WITH_LOGO ||
                recordingStatus == RecordingStatus.STOPPING);
    }

    /**
     * Stop the recording; completion is signalled once the muxer has finished.
     */
    public void stopRecording() {
        // Only RECORDING or STOPPING_WITH_LOGO can stop. A repeat call sees STOPPING and does
        // nothing, so the encoders are stopped only once.
        if (recordingStatus == RecordingStatus.RECORDING ||
                recordingStatus == RecordingStatus.STOPPING_WITH_LOGO) {
            recordingStatus = RecordingStatus.STOPPING;
            mMicEncoder.stopRecording();
            mCamEncoder.stopRecording();
        }
    }

    public void reset(File file) {
        // Both encoders share this one muxer, so audio and video go into a single MPEG-4 file at
        // the given path. The bus lets that file report its start and finish here.
        Muxer muxer = AndroidMuxer.create(file.getAbsolutePath(), Muxer.FORMAT.MPEG4);
        muxer.setEventBus(mEventBus);
        mCamEncoder.reset(muxer);
        mMicEncoder.reset(muxer);
        recordingStatus = RecordingStatus.STOPPED;
    }

    Runnable mLogoTimeoutTask = new Runnable() {

        @Override
        public void run() {
            // Drops any other queued copy of this task before stopping, so it does not fire again.
            mStopRecHandler.removeCallbacks(mLogoTimeoutTask);
            stopRecording();
        }
    };

    /**
     * Receives bus events that no subscriber handles and ignores them.
     */
    @Subscribe
    public void onDeadEvent(DeadEvent event) {

    }

    @Subscribe
    public void onCameraOpened(final CameraOpenedEvent event) {
        if (event != null) {
            mMainHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onCameraOpened(event.params, event.facing);
                    }
                }
            });
        }
    }

    @Subscribe
    public void onPreviewStarted(PreviewStartedEvent event) {
        // Set right away on the posting thread, not inside the runnable, so the recorder counts as
        // idle before the listener is told.
        recordingStatus = RecordingStatus.STOPPED;

        //Make sure we modify the recording status
        //Notify the listeners
        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onPreviewStarted();
                }
            }
        });
    }

    @Subscribe
    public void onMuxerStartedAllTracks(MuxerStartedAllTracksEvent event) {
        //From the perspective of the microphone and camera encoder, they can now do their thing as the muxer has started
        recordingStatus = RecordingStatus.RECORDING;
    }

    @Subscribe
    public void onMuxerFinished(MuxerFinishedEvent event) {
        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                //Called from render thread, call the recording finished listener on the main thread
                recordingStatus = RecordingStatus.STOPPED;
                if (shouldCallActivityPaused) {
                    shouldCallActivityPaused = false;
                    onHostActivityPaused();
                }
                if (shouldCallRelease) {
                    shouldCallRelease = false;
                    release();
                }
                //A deferred release clears the listener
                if (mListener != null) {
                    mListener.onRecordingFinished();
                }
            }

        });
    }

    /**
     * One shared runnable reads the latest fields when it runs. For example, if two updates arrive
     * before it runs, both posts report the second pair of values.
     */
    private Runnable updateAngleRunnable = new Runnable() {

        @Override
        public void run() {
            if (mListener != null) {
                mListener.onAngleUpdated(mAngle, mScale);
            }
        }
    };
    float mAngle;
    float mScale;

    public void onAngleUpdated(float angle, float scale) {
        mAngle = angle;
        mScale = scale;
        mMainHandler.post(updateAngleRunnable);
    }

    @Subscribe
    public void onSensorResponded(SensorRespondedEvent event) {
        //Notify the listeners
        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onSensorResponded();
                }
            }
        });
    }

    @Subscribe
    public void onSensorNotResponding(SensorNotRespondingEvent event) {
        //Notify the listeners
        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onSensorNotResponing();
                }
            }
        });
    }

}
