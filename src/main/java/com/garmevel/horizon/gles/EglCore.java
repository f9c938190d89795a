/*
 * Sets up EGL on the default display with one RGBA8888 config that supports GLES 2 and recording,
 * and one context made from it. Surfaces are created with that same config, so the context can be
 * made current on a window surface and on an encoder input surface alike. Callers create surfaces,
 * make one current, draw, optionally stamp a presentation time, and swap. They release their
 * surfaces before release() tears down the context and the display.
 */
package com.garmevel.horizon.gles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

/**
 * EGL display, config and GLES 2 context. The config is recordable, so the same context can draw
 * into a screen surface and into a video encoder's input surface.
 * <p>
 * The context is used by one thread at a time; release() frees it.
 */
public final class EglCore {
	// EGL_RECORDABLE_ANDROID, from EGL_ANDROID_recordable.
	private static final int EGL_RECORDABLE_ANDROID = 0x3142;

	/**
	 * EGL_NO_DISPLAY once released or when initialization failed; release checks it before calling
	 * into EGL.
	 */
	private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
	private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
	private EGLConfig mEGLConfig = null;

	public EglCore() {
		mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
			throw new RuntimeException("unable to get EGL14 display");
		}
		int[] version = new int[2];
		// Fills version[0] and version[1] with the EGL major and minor version, which are not used
		// further.
		if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
			mEGLDisplay = EGL14.EGL_NO_DISPLAY;
			throw new RuntimeException("unable to initialize EGL14");
		}

		int[] attribList = {
				EGL14.EGL_RED_SIZE, 8,
				EGL14.EGL_GREEN_SIZE, 8,
				EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_ALPHA_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL_RECORDABLE_ANDROID, 1,
				EGL14.EGL_NONE };
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		// Asks for at most one matching config; numConfigs reports how many came back, so 0 means
		// none matched.
		if (!EGL14.eglChooseConfig(mEGLDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0)
				|| numConfigs[0] < 1) {
			throw new RuntimeException("unable to find a recordable RGBA8888 ES2 EGL config");
		}
		mEGLConfig = configs[0];

		int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
		// No share context, so textures and programs belong to this context alone.
		mEGLContext = EGL14.eglCreateContext(mEGLDisplay, mEGLConfig, EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
		// Checked first, so that the EGL error code appears in the message.
		checkEglError("eglCreateContext");
		if (mEGLContext == null || mEGLContext == EGL14.EGL_NO_CONTEXT) {
			throw new RuntimeException("unable to create EGL context");
		}
	}

	/**
	 * Releases the context, display and thread state. Surfaces must have been released first.
	 */
	public void release() {
		if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
			// Detaches the context from this thread first, so eglDestroyContext frees it at once
			// instead of deferring until it is no longer current.
			EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
			EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
			// Frees the calling thread's per-thread EGL state.
			EGL14.eglReleaseThread();
			EGL14.eglTerminate(mEGLDisplay);
		}
		// The fields are reset, so a second release does nothing.
		mEGLDisplay = EGL14.EGL_NO_DISPLAY;
		mEGLContext = EGL14.EGL_NO_CONTEXT;
		mEGLConfig = null;
	}

	/**
	 * Creates an EGL surface for a Surface or SurfaceTexture.
	 */
	public EGLSurface createWindowSurface(Object surface) {
		int[] surfaceAttribs = { EGL14.EGL_NONE };
		// The object goes straight to EGL, which accepts a Surface, SurfaceTexture, SurfaceView or
		// SurfaceHolder. The surface uses the recordable config.
		EGLSurface eglSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, mEGLConfig, surface, surfaceAttribs, 0);
		checkEglError("eglCreateWindowSurface");
		if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
			throw new RuntimeException("eglCreateWindowSurface returned no surface");
		}
		return eglSurface;
	}

	/**
	 * Creates an off-screen surface, for making the context current when nothing is on screen.
	 */
	public EGLSurface createOffscreenSurface(int width, int height) {
		// Pbuffer of width by height pixels, with the same config as the window surfaces.
		int[] surfaceAttribs = { EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE };
		EGLSurface eglSurface = EGL14.eglCreatePbufferSurface(mEGLDisplay, mEGLConfig, surfaceAttribs, 0);
		checkEglError("eglCreatePbufferSurface");
		if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
			throw new RuntimeException("eglCreatePbufferSurface returned no surface");
		}
		return eglSurface;
	}

	public void releaseSurface(EGLSurface eglSurface) {
		EGL14.eglDestroySurface(mEGLDisplay, eglSurface);
	}

	/**
	 * Makes the context current on this thread, drawing to and reading from the surface.
	 */
	public void makeCurrent(EGLSurface eglSurface) {
		// Uses the surface for both drawing and reading, and replaces whatever was current on this
		// thread.
		if (!EGL14.eglMakeCurrent(mEGLDisplay, eglSurface, eglSurface, mEGLContext)) {
			throw new RuntimeException("eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
		}
	}

	/**
	 * Posts the surface's back buffer; false when the surface is gone.
	 */
	public boolean swapBuffers(EGLSurface eglSurface) {
		// No error check here; the caller decides what a false return means.
		return EGL14.eglSwapBuffers(mEGLDisplay, eglSurface);
	}

	/**
	 * Stamps the next buffer posted to the surface, for a video encoder; in nanoseconds.
	 */
	public void setPresentationTime(EGLSurface eglSurface, long nsecs) {
		// Applies to the next eglSwapBuffers on this surface.
		EGLExt.eglPresentationTimeANDROID(mEGLDisplay, eglSurface, nsecs);
	}

	private static void checkEglError(String msg) {
		// eglGetError returns and clears the error of this thread's last EGL call.
		int error = EGL14.eglGetError();
		if (error != EGL14.EGL_SUCCESS) {
			throw new RuntimeException(msg + ": EGL error 0x" + Integer.toHexString(error));
		}
	}
}
