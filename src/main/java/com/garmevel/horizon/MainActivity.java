/*
 * Owns one AVRecorder for its lifetime and drives it from the activity lifecycle: onResume copies
 * the stored settings into CameraHelper and then resumes the recorder, onPause pauses it and
 * onDestroy releases it. Button clicks go to the recorder or to CameraHelper. The recorder reports
 * back through the AVRecorderListener methods, which enable buttons, turn the level line and, when
 * a recording ends, add the file to the database. The camera starts only once both permissions are
 * granted.
 */
package com.garmevel.horizon;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.garmevel.horizon.av.AVRecorder;
import com.garmevel.horizon.av.AVRecorderListener;
import com.garmevel.horizon.helpers.CameraHelper;
import com.garmevel.horizon.helpers.CameraHelper.CropMode;
import com.garmevel.horizon.helpers.HockeyAppHelper;
import com.garmevel.horizon.helpers.SettingsHelper;
import com.garmevel.horizon.helpers.StorageHelper;
import com.garmevel.horizon.sqlite.SqliteUtils;
import com.garmevel.horizon.utils.CameraUtils;
import com.garmevel.horizon.utils.UIUtils;
import com.garmevel.horizon.view.GLCameraEncoderView;

import app.util.SecurityUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The camera screen: leveled preview, recording and the way to the gallery and settings.
 */
public class MainActivity extends CrashHandlingActivity implements AVRecorderListener {

    /**
     * Both permissions must be granted before the recorder is resumed.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    private static final int REQUEST_PERMISSIONS = 3;

    private AVRecorder mRecorder;
    /**
     * True only between a resume that started the recorder and the next pause, so onPause never
     * pauses a recorder that was not resumed.
     */
    private boolean mCameraStarted;
    /**
     * The file of the latest recording, set when recording starts. onRecordingFinished stores this
     * path and may return it.
     */
    private File mOutputFile;

    private Button mRecordButton;
    private Button mCropModeButton;
    private Button mFlashButton;
    private Button mSwitchCameraButton;
    private View mLevelIndicator;
    private View mSensorWarning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // before CrashHandlingActivity's handler, so that handler is the outer one
        HockeyAppHelper.checkForCrashes(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mRecordButton = (Button) findViewById(R.id.btnRecord);
        mCropModeButton = (Button) findViewById(R.id.btnCropMode);
        mFlashButton = (Button) findViewById(R.id.btnFlash);
        mSwitchCameraButton = (Button) findViewById(R.id.btnSwitchCamera);
        mLevelIndicator = findViewById(R.id.levelIndicator);
        mSensorWarning = findViewById(R.id.sensorWarning);

        HockeyAppHelper.checkForUpdates(this);

        mRecorder = new AVRecorder(this, this);
        mRecorder.setPreviewDisplay((GLCameraEncoderView) findViewById(R.id.cameraPreview));

        mRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleRecording();
            }
        });
        mCropModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CropMode[] modes = CropMode.values();
                // Cycles through the enum in order, wrapping from the last mode back to the first.
                // The choice is saved and applied at once.
                CropMode next = modes[(CameraHelper.my().getCropMode().ordinal() + 1) % modes.length];
                SettingsHelper.saveCropMode(MainActivity.this, next);
                CameraHelper.my().setCropMode(next);
                showCropMode();
            }
        });
        mFlashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRecorder.toggleFlash();
            }
        });
        mSwitchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // the camera is only switched between recordings
                if (mRecorder.isBusyRecording()) {
                    return;
                }
                // Record stays disabled until onPreviewStarted reports the new camera's preview.
                mRecordButton.setEnabled(false);
                mRecorder.requestOtherCamera();
            }
        });
        findViewById(R.id.btnGallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIUtils.openGallery(MainActivity.this, false, 0);
            }
        });
        findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIUtils.openSettingsActivity(MainActivity.this);
            }
        });

        // the crop mode needs no camera
        CameraHelper.my().setCropMode(SettingsHelper.getCropMode(this));
        showCropMode();

        String[] denied = SecurityUtils.getDeniedPermissions(this, PERMISSIONS);
        if (denied.length > 0) {
            // Only the still-denied permissions are asked for. The answer comes back in
            // onRequestPermissionsResult.
            requestPermissions(denied, REQUEST_PERMISSIONS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without the permissions the camera stays closed; the screen resumes again once they
        // are answered.
        if (SecurityUtils.hasAllPermissions(this, PERMISSIONS)) {
            // Must run before onHostActivityResumed, so the camera opens with the current
            // resolutions, modes and sensor type.
            loadSettings();
            mRecorder.onHostActivityResumed();
            mCameraStarted = true;
        }
    }

    @Override
    protected void onPause() {
        if (mCameraStarted) {
            mCameraStarted = false;
            mRecorder.onHostActivityPaused();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Released once, when the screen is destroyed; onPause has already paused it by then.
        mRecorder.release();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any refusal shows the notice once. An empty result array, as when the request is
        // cancelled, shows nothing.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.permissions_needed, Toast.LENGTH_LONG).show();
                return;
            }
        }
    }

    /**
     * Applies the stored settings to CameraHelper, which the recorder reads when it opens the
     * camera.
     */
    private void loadSettings() {
        CameraHelper helper = CameraHelper.my();
        Camera.Parameters backParams = CameraUtils.getBackCameraParams(this);
        // A camera whose parameters cannot be read keeps its earlier resolution in CameraHelper.
        if (backParams != null) {
            Camera.Size size = chosenSize(backParams, true);
            helper.setBackResolution(size.width, size.height);
        }
        Camera.Parameters frontParams = CameraUtils.getFrontCameraParams(this);
        if (frontParams != null) {
            Camera.Size size = chosenSize(frontParams, false);
            helper.setFrontResolution(size.width, size.height);
        }
        helper.setCropMode(SettingsHelper.getCropMode(this));
        helper.setLockedMode(SettingsHelper.getLockedMode(this));
        helper.setFlexSpeed(SettingsHelper.getFlexSpeed(this));
        helper.setSensorType(SettingsHelper.getSensorType(this));
        helper.setVideoQuality(SettingsHelper.getVideoQuality(this));
        helper.setStabilization(SettingsHelper.isStabilizationEnabled(this));
        helper.setCompatibilityMode(SettingsHelper.getCompatibilityMode(this));
        // The watermark is shown on every unpurchased copy. A purchased copy shows it only when
        // the logo setting is on.
        helper.setShouldShowWatermark(!SettingsHelper.isPurchased(this) || SettingsHelper.isShowLogoEnabled(this));
        showCropMode();
    }

    private Camera.Size chosenSize(Camera.Parameters params, boolean backCamera) {
        List<Camera.Size> sizes = SettingsHelper.sortCamSizes(CameraUtils.getSupportedVideoSizes(params));
        // The stored index is clamped to the last size. For example, an index of 5 against three
        // supported sizes picks index 2.
        return sizes.get(Math.min(SettingsHelper.getCamSizeIndex(this, backCamera), sizes.size() - 1));
    }

    private void showCropMode() {
        // The label array is indexed by the mode's ordinal, so it must list its labels in CropMode
        // order.
        mCropModeButton.setText(getResources().getStringArray(R.array.crop_mode_labels)[CameraHelper.my().getCropMode().ordinal()]);
    }

    private void toggleRecording() {
        if (mRecorder.isBusyRecording()) {
            mRecorder.stopRecording();
        } else if (mRecorder.recordingStatus == AVRecorder.RecordingStatus.STOPPED) {
            mOutputFile = newOutputFile();
            mRecorder.reset(mOutputFile);
            mRecorder.startRecording();
            // The label goes back to record in onRecordingFinished.
            mRecordButton.setText(R.string.button_stop);
        }
    }

    private File newOutputFile() {
        File folder = new File(StorageHelper.getStorageLocPath(this));
        folder.mkdirs();
        // Locale.US keeps the digits ASCII under any device locale. The millisecond field keeps
        // two recordings started in the same second apart.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(folder, "HRZN_" + stamp + ".mp4");
    }

    @Override
    public void onPreviewStarted() {
        mRecordButton.setEnabled(true);
    }

    @Override
    public void onCameraOpened(Camera.Parameters params, int facing) {
        // Flash is offered only when the camera supports torch mode, the continuous light used
        // during video.
        mFlashButton.setEnabled(CameraUtils.isValidFlashMode(params.getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_TORCH));
        // Switching is offered only when the device has more than one camera.
        mSwitchCameraButton.setEnabled(Camera.getNumberOfCameras() > 1);
    }

    @Override
    public void onAngleUpdated(float angle, float scale) {
        // the line shows the horizon the video keeps
        mLevelIndicator.setRotation((float) -Math.toDegrees(angle));
    }

    @Override
    public void onSensorResponded() {
        mSensorWarning.setVisibility(View.GONE);
    }

    @Override
    public void onSensorNotResponing() {
        // The warning stays visible until onSensorResponded hides it.
        mSensorWarning.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRecordingFinished() {
        mRecordButton.setText(R.string.button_record);
        // The file is recorded in the database first, so the gallery lists it even when this
        // screen then closes.
        SqliteUtils.storeVideoToDatabase(mOutputFile.getAbsolutePath(), true);
        // started by another app to capture a video: hand it back
        if (UIUtils.isVideoIntent(getIntent().getAction())) {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(mOutputFile)));
            finish();
        }
    }
}
