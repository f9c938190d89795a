package com.garmevel.horizon.gles;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * Recordable EGL window surface.
 * <p>
 * It's good practice to explicitly release() the surface, preferably from a
 * "finally" block.
 */
public class WindowSurface extends EglSurfaceBase {
	/**
	 * Null when built from a SurfaceTexture; in that case release leaves nothing else to free and
	 * recreate throws.
	 */
	private Surface mSurface;

	/**
	 * Associates an EGL surface with the native window surface.
	 * <p>
	 * The Surface is released when release() is called.
	 */
	public WindowSurface(EglCore eglCore, Surface surface) {
		super(eglCore);
		createWindowSurface(surface);
		mSurface = surface;
	}

	/**
	 * Associates an EGL surface with the SurfaceTexture.
	 */
	public WindowSurface(EglCore eglCore, SurfaceTexture surfaceTexture) {
		super(eglCore);
		createWindowSurface(surfaceTexture);
	}

	/**
	 * Releases any resources associated with the EGL surface (and with the
	 * Surface as well, if one was given).
	 */
	public void release() {
		// The EGL surface is released before the Surface it wraps.
		releaseEglSurface();
		if (mSurface != null) {
			mSurface.release();
			mSurface = null;
		}
	}

	/**
	 * Recreate the EGLSurface, using the new EglCore. The caller should have
	 * already freed the old EGLSurface with releaseEglSurface().
	 * <p>
	 * Only supported for surfaces created from a Surface.
	 * 
	 * @param newEglCore
	 *            The new EglCore.
	 */
	public void recreate(EglCore newEglCore) {
		if (mSurface == null) {
			throw new RuntimeException("not yet implemented for SurfaceTexture");
		}
		// The old EGL surface must already be released, or it is left behind when this one is
		// created.
		mEglCore = newEglCore; // switch to new context
		createWindowSurface(mSurface); // create new surface
	}
}
