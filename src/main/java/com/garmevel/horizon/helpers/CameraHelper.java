/*
 * Holds the camera, encoding and stabilization settings for each registered Context, and works out
 * the video bitrate from the active camera's resolution and the chosen quality. register creates
 * or reselects a per-Context instance, and my() returns the most recently registered one, so
 * callers must register before reading settings. Each change to a resolution, the active camera or
 * the video quality reruns updateVideoBitrate, which reads the current camera flag. That way
 * getVideoBitRate reflects the latest of these three. Audio settings are set as a group by
 * setAudioQuality, and getMaxDurationTimeForReqSize combines both bitrates to turn a byte budget
 * into seconds.
 */
package com.garmevel.horizon.helpers;

import android.content.Context;
import android.hardware.Sensor;
import android.util.Log;
import android.util.SparseArray;

import com.garmevel.horizon.utils.UIUtils;

import java.io.File;

public class CameraHelper {
    public enum AudioQuality {
        HIGH,
        LOW
    }

    public enum CompatibilityMode {
        OFF,
        ON,
        FOCUS_ADJUSTMENT
    }

    public enum CropMode {
        FLEX,
        ROTATE,
        LOCKED
    }

    public enum FlexSpeed {
        RESPONSIVE,
        SMOOTH
    }

    public enum LockedMode {
        VERTICAL,
        HORIZONTAL,
        AUTO
    }

    public enum VideoQuality {
        HIGH,
        MEDIUM,
        LOW
    }

    public static final String TAG = "CameraPrefs";

    /**
     * Keyed by System.identityHashCode of the registering Context and created lazily by the first
     * register call, so it is null before then.
     */
    private static SparseArray<CameraHelper> instances = null;
    /**
     * The instance returned by my(): the one created or looked up by the latest register call.
     */
    private static CameraHelper currentInstance = null;

    private Context mContext;
    private int mFrameRate = 30000;
    private int mIFrameInterval = 5;

    private float mBackWidth;
    private float mBackHeight;
    private float mFrontWidth;
    private float mFrontHeight;
    private float mBackAspectRatio;
    private float mFrontAspectRatio;
    private float mScreenDensity;

    private int mVideoBitRate;
    /**
     * Set together with mAudioChannels and mAudioBitRate by setAudioQuality; both quality levels
     * use one channel.
     */
    public int mAudioSampleRate;
    public int mAudioChannels;
    public int mAudioBitRate;

    private volatile boolean mIsUsingBackCamera;
    private volatile boolean mIsFlexLocked;
    private volatile boolean mIsFlexAutoLockingEnabled;
    private volatile FlexSpeed mFlexSpeed;

    private VideoQuality mVideoQuality;
    private AudioQuality mAudioQuality;
    private CompatibilityMode mCompatibilityMode;
    private volatile CropMode mCropMode;
    private volatile LockedMode mLockedMode;

    private volatile boolean mIsUsingStabilization;

    /**
     * Accelerometer and gravity sensor type constants. Note that getCalibrationDataFile gives
     * every type other than TYPE_ACCELEROMETER, TYPE_GRAVITY included, the gyro file name.
     */
    public static final int[] SensorType = {
        Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GRAVITY };
    private int mSensorType;

    // multiplier to calculate the video bitrate
    // this allows us to dynamically calculate video quality when camera is set to different
    // resolutions
    private static float bitrateFactor = 9.765625f;

    private static final String CALIBRATION_FILENAME_ACC = "cal_data_acc.ser";
    private static final String CALIBRATION_FILENAME_GYRO = "cal_data_gyro.ser";

    public volatile boolean mIsRecording = false;

    private boolean mShouldShowWatermark;

    /**
     * Order matters here: both resolutions are stored before setUsingBackCamera(true) recomputes
     * the bitrate from the back camera's 1280x720. With no video quality set yet, the 0.4 factor
     * applies: 9.765625 x 1280 x 720 x 0.4 = 3,600,000 bits per second. Turning auto-locking off
     * also clears the flex lock.
     */
    private CameraHelper(Context context) {
        mContext = context;
        setBackResolution(1280f, 720f);
        setFrontResolution(640f, 480f);
        setUsingBackCamera(true);
        setAudioQuality(AudioQuality.HIGH);
        setFlexAutoLockingEnabled(false);
        setScreenDensity(UIUtils.getDensity(context));
    }

    /**
     * @return Instance of CameraHelper
     */
    public static CameraHelper my() {
        // This is null until register has run, and again after the current instance is
        // unregistered.
        return currentInstance;
    }

    /**
     * Registers instance of CameraHelper with provided object
     * @param context
     */
    public static void register(Context context) {
        // Uses the identity hash rather than equals/hashCode, so a given Context object maps to
        // one entry whatever its notion of equality.
        int identityHash = System.identityHashCode(context);

        if (instances == null) {
            instances = new SparseArray<CameraHelper>(2);
        }

        // A Context seen before gets its existing instance back with all earlier settings, while a
        // new one gets fresh defaults. Either way it becomes current, and the instances of other
        // Contexts stay in the map.
        if (instances.get(identityHash) == null) {
            currentInstance = new CameraHelper(context);
            instances.put(identityHash, currentInstance);
        } else {
            currentInstance = instances.get(identityHash);
        }
    }

    /**
     * Unregisters instance of CameraHelper with provided object
     * @param o
     */
    public static void unregister(Object o) {
        Log.d(TAG, "Unregistering instance of object:" + o);
        // Looks up the entry by the same identity hash as register; once the map exists, an object
        // that was never registered changes nothing.
        int identityHash = System.identityHashCode(o);
        if (instances.get(identityHash) != null) {
            // Only the current instance's own unregister clears it, so my() returns null until
            // the next register.
            if (instances.get(identityHash) == currentInstance) {
                currentInstance = null;
            }
            instances.remove(identityHash);
        }
    }

    public boolean GetIsRecording(){
        return mIsRecording;
    }

    public synchronized void setIsRecording(boolean newValue){
        mIsRecording = newValue;
    }
    public synchronized boolean isUsingBackCamera() {
        return mIsUsingBackCamera;
    }

    /**
     * Switching cameras recomputes the bitrate from the newly selected resolution. At HIGH
     * quality, for example, it moves from 9,000,000 for back 1280x720 to 3,000,000 for front
     * 640x480.
     */
    public void setUsingBackCamera(boolean useBackCamera) {
        mIsUsingBackCamera = useBackCamera;
        updateVideoBitrate();
    }

    public void setFrameRate(final int frameRate) {
        mFrameRate = frameRate;
    }

    public synchronized void setScreenDensity(float density) {
        mScreenDensity = density;
    }

    public synchronized float getScreenDensity() {
        return mScreenDensity;
    }

    public synchronized int getVideoBitRate() {
        return mVideoBitRate;
    }

    public int getAudioBitrate() {
        return mAudioBitRate;
    }

    public synchronized int getFrameRate() {
        return mFrameRate;
    }

    public synchronized int getIFrameInterval() {
        return mIFrameInterval;
    }

    /**
     * getWidth and getHeight both choose by the camera flag, so updateVideoBitrate computes from
     * whichever camera is active when it runs.
     */
    public synchronized float getWidth() {
        return mIsUsingBackCamera ? mBackWidth : mFrontWidth;
    }

    public synchronized float getHeight() {
        return mIsUsingBackCamera ? mBackHeight : mFrontHeight;
    }

    public float getAspectRatio() {
        return mIsUsingBackCamera ? mBackAspectRatio : mFrontAspectRatio;
    }

    public synchronized void setFrontResolution(float width, float height) {
        mFrontWidth = width;
        mFrontHeight = height;
        // The aspect ratio is width over height, so 640/480 gives about 1.333. The bitrate
        // recomputed next only changes if the front camera is currently active.
        mFrontAspectRatio = width / height;
        updateVideoBitrate();
    }

    public synchronized void setBackResolution(float width, float height) {
        mBackWidth = width;
        mBackHeight = height;
        mBackAspectRatio = width / height;
        updateVideoBitrate();
    }

    public CropMode getCropMode() {
        return mCropMode;
    }

    public LockedMode getLockedMode() {
        return mLockedMode;
    }

    public void setLockedMode(LockedMode mode) {
        mLockedMode = mode;
    }

    // based on selected resolution and video quality calculate amount of bits per second
    // for given video resolution
    //
    //   HIGH     1/1
    //   MEDIUM   0.7
    //   LOW      0.4
    private void updateVideoBitrate() {
        float videoQualityFactor;

        // cap the bitrate at 20 Mb/s
        final int maxVideoBitrate = 20000000; // 20 mega bits
        // A null quality, as before the first setVideoQuality call, falls through to the else
        // branch and gets the LOW factor.
        if (mVideoQuality == VideoQuality.HIGH) {
            videoQualityFactor = 1.0f;
        } else if (mVideoQuality == VideoQuality.MEDIUM) {
            videoQualityFactor = 0.7f;
        } else {
            videoQualityFactor = 0.4f;
        }

        // This is bitrateFactor times the pixel count: 1280x720 gives 9,000,000 before the quality
        // factor, so MEDIUM yields 6,300,000 and LOW 3,600,000.
        float calculatedResolution = bitrateFactor * getWidth() * getHeight();

        mVideoBitRate = (int) (calculatedResolution * videoQualityFactor);

        // Only large sizes reach the cap: 1920x1080 at HIGH gives 20,250,000, which is clamped to
        // 20,000,000.
        if (mVideoBitRate > maxVideoBitrate) {
            mVideoBitRate = maxVideoBitrate;
        }
    }

    public void setVideoQuality(VideoQuality quality) {
        mVideoQuality = quality;
        updateVideoBitrate();
    }

    public void setCompatibilityMode(CompatibilityMode mode) {
        mCompatibilityMode =  mode;
    }

    public CompatibilityMode getCompatibilityMode() {
        return mCompatibilityMode;
    }

    public void setAudioQuality(AudioQuality quality) {
        mAudioQuality = quality;

        // Any value other than HIGH, null included, takes the lower sample rate and bitrate.
        if (mAudioQuality == AudioQuality.HIGH) {
            mAudioChannels = 1;
            mAudioSampleRate = 44100;
            mAudioBitRate = 96000;
        } else {
            mAudioChannels = 1;
            mAudioSampleRate = 22050;
            mAudioBitRate = 48000;
        }
    }

    public synchronized void setCropMode(CropMode cropMode) {
        mCropMode = cropMode;
    }

    public void setIsFlexLocked(boolean lock) {
        mIsFlexLocked = lock;
    }

    public boolean getIsFlexLocked() {
        return mIsFlexLocked;
    }

    public synchronized boolean useStabilization() {
        return mIsUsingStabilization;
    }

    public void setStabilization(boolean useStabilization) {
        mIsUsingStabilization = useStabilization;
    }

    /**
     * Changing auto-locking in either direction also clears any current flex lock, so a lock never
     * survives a change of this setting.
     */
    public synchronized void setFlexAutoLockingEnabled(boolean enabled) {
        mIsFlexAutoLockingEnabled = enabled;
        setIsFlexLocked(false);
    }

    public boolean getFlexAutoLockingEnabled() {
        return mIsFlexAutoLockingEnabled;
    }

    public void setFlexSpeed(FlexSpeed speed) {
        mFlexSpeed = speed;
    }

    public FlexSpeed getFlexSpeed() {
        return mFlexSpeed;
    }

    public void setSensorType(int type) {
        mSensorType = type;
    }

    public int getSensorType() {
        return mSensorType;
    }

    /**
     * @param spaceLeft - space left on storage (b) or size limit (b)
     * @return maximum duration for requested size limit (s) or time left for given space left on storage (s)
     */
    public long getMaxDurationTimeForReqSize(final float spaceLeft) {

        // size = (duration + 1) * (videoBitRate + audioBitRate)/8;
        // one second is reserved as a margin

        // duration = 8 * size/sizePerSec - 1;

        float reqdur = 8 * spaceLeft / (getVideoBitRate() + getAudioBitrate()) - 1;

        // Worked example: 100,000,000 bytes at 9,000,000 + 96,000 bits per second gives 8e8 /
        // 9,096,000 - 1, about 86.95, which is returned as 86 after truncation. Budgets too small
        // to cover two seconds of data are raised to 1.
        if (reqdur < 1) {
            reqdur = 1;
        }

        return (long) reqdur;
    }

    /**
     * @param shouldShowWatermark determines whether watermark should be shown in video
     */
    public void setShouldShowWatermark(final boolean shouldShowWatermark) {
        mShouldShowWatermark = shouldShowWatermark;
    }

    /**
     * @return whether watermark should be shown in video
     */
    public boolean shouldShowWatermark() {
        return mShouldShowWatermark;
    }

    /**
     * Static and independent of any instance. Only TYPE_ACCELEROMETER selects the accelerometer
     * file; every other type gets the gyro file, and both live in the app's internal files
     * directory.
     */
    public static File getCalibrationDataFile(final int sensorType, final Context context) {
        final String fileName =
                sensorType == Sensor.TYPE_ACCELEROMETER ? CALIBRATION_FILENAME_ACC :
                        CALIBRATION_FILENAME_GYRO;
        return new File(context.getFilesDir(), fileName);
    }

}
