/*
 * Static helpers that choose preview frame rates, preview sizes and picture sizes from
 * Camera.Parameters, and that collect each camera's parameters keyed by facing. getCameraParams
 * fills the static pMap once, either from JSON saved in internal storage or by opening every
 * camera, and then saves it; the front and back getters read through that cache. The size and rate
 * choosers write their choice into the given Parameters object, except getPictureSizeForPreview
 * and getSupportedVideoSizes, which only return sizes.
 */
package com.garmevel.horizon.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garmevel.horizon.helpers.SettingsHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import static java.lang.Math.abs;

public class CameraUtils
{
	private static final String	TAG				= "CameraUtils";

	/**
	 * Per-facing parameters, filled on the first getCameraParams call and reused for the rest of
	 * the process.
	 */
	private static HashMap<Integer, Camera.Parameters>	pMap = null;

	/**
	 * The same instance serializes and parses the saved map, so both sides use one configuration.
	 */
	private static Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();

	private static final double	ASPECT_TOLERANCE	= 0.1;

	/**
	 * Rates are in thousandths of a frame per second, e.g. 30000 for 30 fps. A rate is set on
	 * parms only when a supported range has min == max == desired; otherwise parms is left
	 * unchanged and only a guess is returned.
	 */
	public static int chooseFixedPreviewFps(Camera.Parameters parms, int desiredThousandFps)
	{
		List<int[]> supported = parms.getSupportedPreviewFpsRange();

		for (int[] entry : supported)
		{
			if ((entry[0] == entry[1]) && (entry[0] == desiredThousandFps))
			{
				parms.setPreviewFpsRange(entry[0], entry[1]);
				return entry[0];
			}
		}

		int[] tmp = new int[2];
		parms.getPreviewFpsRange(tmp);
		int guess;

		if (tmp[0] == tmp[1])
		{
			guess = tmp[0];
		}
		else
		{
			// A variable range such as 15000–30000 gives a guess of 15000.
			guess = tmp[1] / 2;
		}

		Log.d(TAG, "Couldn't find match for " + desiredThousandFps + ", using " + guess);

		return guess;
	}

	/**
	 * Picks the size whose aspect ratio is within 0.1 of w/h and whose height is closest to h. For
	 * w=1280, h=720 the target is about 1.78, so 1280x720 matches with a difference of 0.
	 */
	public static void getOptimalPreviewSize(Camera.Parameters p, int w, int h)
	{
		double targetRatio = (double) w / h;

		List<Camera.Size> sizes = p.getSupportedPreviewSizes();

		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		for (Camera.Size size : sizes)
		{
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) <= ASPECT_TOLERANCE && Math.abs(size.height - h) < minDiff)
			{
				optimalSize = size;
				minDiff = Math.abs(size.height - h);
			}
		}

		// No size fit the ratio, so the search repeats on height alone.
		if (optimalSize == null)
		{
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes)
			{
				if (Math.abs(size.height - h) < minDiff)
				{
					optimalSize = size;
					minDiff = Math.abs(size.height - h);
				}
			}
		}

		p.setPreviewSize(optimalSize.width, optimalSize.height);
	}

	/**
	 * Only an exact width and height match is applied; otherwise the preferred video size is used,
	 * or parms stays unchanged when that is null.
	 */
	public static void choosePreviewSize(Camera.Parameters parms, int width, int height)
	{
		Camera.Size ppsfv = parms.getPreferredPreviewSizeForVideo();

		for (Camera.Size size : parms.getSupportedPreviewSizes())
		{
			if (size.width == width && size.height == height)
			{
				parms.setPreviewSize(width, height);
				return;
			}
		}

		Log.w(TAG, "Unable to set preview size to " + width + "x" + height);
		if (ppsfv != null)
		{
			parms.setPreviewSize(ppsfv.width, ppsfv.height);
		}
	}

	/**
	 * Returns an exact match at once, or else the earliest size with the smallest aspect
	 * difference; an empty list gives null.
	 */
	public static Size getPictureSizeForPreview(List<Size> supportedSizes, int width, int height)
	{
		Size optimalSize = null;
		float optimalDiff = 0;

		float targetAspect = getAspectForSize(width, height);

		for (Size currentSize : supportedSizes)
		{
			if (currentSize.width == width && currentSize.height == height) return currentSize;

			// optimalDiff starts at 0, so the null check is what lets the first entry be taken.
			if (optimalSize == null || abs(targetAspect - getAspectForSize(currentSize.width, currentSize.height)) < optimalDiff)
			{
				optimalSize = currentSize;
				optimalDiff = abs(targetAspect - getAspectForSize(currentSize.width, currentSize.height));
			}
		}
		return optimalSize;
	}

	public static float getAspectForSize(int width, int height)
	{
		return (float) width / (float) height;
	}

	@SuppressLint("UseSparseArrays")
	public static HashMap<Integer,Parameters> getCameraParams(Context context)
	{
		if (pMap != null) return pMap;
		String json;

		Type type = new ParametersMapType().getType();

		try {
			// A stored object that is not a String throws ClassCastException, and the code falls
			// through to probing the hardware.
			json = (String)SettingsHelper.loadObjectFromInternalStorage(context,"supportedParameters");
			pMap = gson.fromJson(json, type);
		} catch (ClassCastException e) {
			Log.d(TAG, "Couldn't load saved camera resolutions");
		}

		if (pMap != null) return pMap;

		int numCameras = Camera.getNumberOfCameras();
		CameraInfo camInfo = new CameraInfo();

		// Keys are facing values, so a later camera with the same facing replaces an earlier one.
		pMap = new HashMap<Integer,Parameters>(2);

		for (int i = 0; i < numCameras; i++)
		{
			Camera.getCameraInfo(i, camInfo);
			Camera cam = Camera.open(i);
			pMap.put(camInfo.facing, cam.getParameters());
			cam.release();
		}

		// Saved so later processes can skip opening the cameras.
		SettingsHelper.saveObjectToInternalStorage(context, gson.toJson(pMap, type), "supportedParameters");

		return pMap;
	}

	/**
	 * Returns preview sizes that are also video sizes; if no video sizes are reported or none
	 * overlap, all preview sizes are returned.
	 */
	public static List<Camera.Size> getSupportedVideoSizes(Camera.Parameters parms)
	{
		List<Camera.Size> previewSizes = parms.getSupportedPreviewSizes();
		List<Camera.Size> videoSizes = parms.getSupportedVideoSizes();
		if (videoSizes != null)
		{
			List<Camera.Size> validSizes = new ArrayList<Camera.Size>();
			for (Camera.Size videoSize : videoSizes)
			{
				for (Camera.Size previewSize : previewSizes)
				{
					if (previewSize.width == videoSize.width && previewSize.height == videoSize.height)
					{
						validSizes.add(previewSize);
					}
				}
			}
			if (validSizes.size() != 0)
			{
				previewSizes = validSizes;
			}
		}

		// When this device check passes, 1920x1080 is removed from whichever list is returned.
		if (Utils.isKindleFireHD67())
		{
			Iterator<Camera.Size> it = previewSizes.iterator();
			while (it.hasNext())
			{
				Camera.Size cs = it.next();
				if (cs.width == 1920 && cs.height == 1080)
				{
					it.remove();
				}
			}
		}

		return previewSizes;
	}

	public static boolean hasFrontCamera(Context context)
	{
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
	}

	public static boolean hasBackCamera(Context context)
	{
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	public static Parameters getFrontCameraParams(Context context)
	{
		return CameraUtils.getCameraParams(context).get(CameraInfo.CAMERA_FACING_FRONT);
	}

	public static Parameters getBackCameraParams(Context context)
	{
		return CameraUtils.getCameraParams(context).get(CameraInfo.CAMERA_FACING_BACK);
	}

	public static boolean isValidFlashMode(List<String> supportedFlashModes, String flashMode)
	{
		return supportedFlashModes != null && supportedFlashModes.contains(flashMode);
	}

	/**
	 * Uses the first camera that faces back or front; with no cameras the result is 0.
	 */
	public static int getCameraOrientation() {
		int result = 0;
		CameraInfo info = new CameraInfo();
		for (int i = 0, count = Camera.getNumberOfCameras(); i < count; ++i) {
			Camera.getCameraInfo(i, info);
			if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
				result = info.orientation;
				break;
			} else if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
				// front camera is mirrored, so its orientation is inverted
				result = (result + info.orientation) % 360;
				// result is 0 beforehand, so a front orientation of 90 becomes 270.
				result = (360 - result) % 360;
				break;
			}
		}
		return result;
	}
}
