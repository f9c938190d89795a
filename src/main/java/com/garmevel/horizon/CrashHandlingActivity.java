package com.garmevel.horizon;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.garmevel.horizon.av.CameraFailedException;
import com.garmevel.horizon.utils.UIUtils;
import com.garmevel.horizon.utils.UIUtils.UIFlags;

/**
 * Base activity that replaces the process-wide default uncaught-exception handler while it
 * lives. A CameraFailedException shows a dialog and then finishes the activity instead of
 * crashing.
 */
public class CrashHandlingActivity extends ImmersiveActivity {

	Thread.UncaughtExceptionHandler defaultUEH;
	private Thread.UncaughtExceptionHandler cameraFailedUEH;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The previous handler is kept so that every other exception still reaches it.
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		// Setup handler for uncaught exception
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				if (ex instanceof CameraFailedException) {

					Log.d("CrashHandlingActivity", "Camera Failed");

					// The exception may come from any thread, so the dialog is built on the UI
					// thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final Dialog cameraFailedDlg = UIUtils.showAlertDialog(CrashHandlingActivity.this, getString(R.string.cameraSetup_title),
									getString(R.string.cameraSetup_desc), 0, UIFlags.DEFAULT);
							cameraFailedDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									finish();
								}
							});
						}
					});
				} else {
					defaultUEH.uncaughtException(thread, ex);
				}
			}
		});
		cameraFailedUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	protected void onDestroy() {
		// The previous handler comes back, unless a later screen has put its own over this one's.
		if (Thread.getDefaultUncaughtExceptionHandler() == cameraFailedUEH) {
			Thread.setDefaultUncaughtExceptionHandler(defaultUEH);
		}
		super.onDestroy();
	}
}
