/*
 * Scans the storage folder given by StorageHelper on a background thread and adds each video file
 * not yet in the SQLite database, moving a progress dialog one step per file. onPreExecute shows
 * the dialog and ties its cancel to cancelling the task. doInBackground publishes the 1-based
 * position of each file as a string, which onProgressUpdate parses back into the bar. A completed
 * run clears the "pref_import_videos_to_db" preference and opens the gallery.
 */
package com.garmevel.horizon;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import com.garmevel.horizon.helpers.SettingsHelper;
import com.garmevel.horizon.helpers.StorageHelper;
import com.garmevel.horizon.sqlite.SqliteUtils;
import com.garmevel.horizon.utils.FileUtiles;
import com.garmevel.horizon.utils.UIUtils;
import com.garmevel.horizon.utils.UIUtils.UIFlags;

import java.io.File;
import java.util.Arrays;

public class AsyncImportVideos extends AsyncTask<Void, String, Boolean> {

	/**
	 * Passed to UIUtils.openGallery once a completed import ends.
	 */
	boolean mGoToGallery;
	Dialog mDialog;
	Context mContext;
	ProgressBar mDialogPrgBar;
	/**
	 * Handed to the progress dialog when onPreExecute creates it.
	 */
	float mRotationDegrees;

	public AsyncImportVideos(Context context, boolean goToGallery, float rotationDegrees) {
		mContext = context;
		mGoToGallery = goToGallery;
		mRotationDegrees = rotationDegrees;
	}

	@Override
	protected void onPreExecute() {
		// The context is cast to Activity, so the task must be built with an Activity and not with
		// an application context.
		mDialog = UIUtils.showProgressDialog((Activity) mContext, mContext.getResources().getString(R.string.dlgTitle_importingVideos), mRotationDegrees, UIFlags.IMMERSIVE_STICKY);
		mDialogPrgBar = (ProgressBar) mDialog.findViewById(R.id.videoImportProgress);
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// The loop checks isCancelled only before each file, so the file being stored
				// finishes before the task stops.
				AsyncImportVideos.this.cancel(true);
			}
		});
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// values[0] is the decimal string published by doInBackground, for example "3" after the
		// third file.
		int current = Integer.valueOf((values[0]));
		UIUtils.updateDialogProgress(mDialogPrgBar, current);

		super.onProgressUpdate(values);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		File targetDir = new File(StorageHelper.getStorageLocPath(mContext));
		// A folder that is missing or cannot be listed gives no files, and nothing is imported.
		File[] files = targetDir.listFiles();
		if (files != null) {
			// The maximum counts every entry in the folder, videos or not, so the last published
			// position fills the bar.
			mDialogPrgBar.setMax(files.length);
			for (File file : files) {
				if (this.isCancelled()) {
					mDialog.dismiss();
					// A true result marks an interrupted scan, and onPostExecute leaves the import
					// preference set for that result.
					return true;
				}
				if (FileUtiles.isFileVideo(file)) {
					// get only the videos which are not exits in database
					if (!SqliteUtils.videoExistsInDatabase(file.getAbsolutePath())) {
						SqliteUtils.storeVideoToDatabase(file.getAbsolutePath(), true);
					}
				}
				// The position is found by searching the array, so with entries a, b, c the third
				// publishes "3" even when it is not a video.
				publishProgress(String.valueOf(Arrays.asList(files).indexOf(file) + 1));
			}
		}
		// False means the scan ran to the end, including when the folder gave no list.
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
		// Only a completed scan clears the flag and moves on to the gallery.
		if (!result) {
			// dont want to import video to db again
			Editor editor = SettingsHelper.getPrefsEditor(mContext);
			editor.putBoolean("pref_import_videos_to_db", false).commit();

			UIUtils.openGallery(mContext, mGoToGallery, 0);
		}
		super.onPostExecute(result);
	}
}
