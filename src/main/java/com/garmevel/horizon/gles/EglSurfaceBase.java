/*
 * Wraps one EGLSurface of a shared EglCore and forwards drawing calls to it. The surface can be
 * created and released repeatedly while the EglCore lives.
 */
package com.garmevel.horizon.gles;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

/**
 * An EGL surface of an EglCore's context.
 */
public class EglSurfaceBase {
	protected EglCore mEglCore;

	/**
	 * EGL_NO_SURFACE whenever no surface is held; both create and release rely on it.
	 */
	private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;

	protected EglSurfaceBase(EglCore eglCore) {
		mEglCore = eglCore;
	}

	/**
	 * Creates the EGL surface for a Surface or SurfaceTexture.
	 */
	public void createWindowSurface(Object surface) {
		if (mEGLSurface != EGL14.EGL_NO_SURFACE) {
			throw new IllegalStateException("surface already created");
		}
		// If EGL cannot create the surface, EglCore throws and the field stays unset.
		mEGLSurface = mEglCore.createWindowSurface(surface);
	}

	/**
	 * Releases the EGL surface; the Surface behind it is left alone.
	 */
	public void releaseEglSurface() {
		if (mEGLSurface != EGL14.EGL_NO_SURFACE) {
			mEglCore.releaseSurface(mEGLSurface);
			mEGLSurface = EGL14.EGL_NO_SURFACE;
		}
	}

	public void makeCurrent() {
		mEglCore.makeCurrent(mEGLSurface);
	}

	/**
	 * Posts what was drawn; false when the surface is gone.
	 */
	public boolean swapBuffers() {
		return mEglCore.swapBuffers(mEGLSurface);
	}

	/**
	 * Sets the timestamp, in nanoseconds, of the next frame posted to a video encoder's surface.
	 */
	public void setPresentationTime(long nsecs) {
		mEglCore.setPresentationTime(mEGLSurface, nsecs);
	}
}
