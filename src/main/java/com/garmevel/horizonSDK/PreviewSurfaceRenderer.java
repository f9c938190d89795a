/*
 * Draws texture frames onto a SurfaceView through an EGL window surface. SurfaceHolder callbacks
 * arrive on the view's thread; once attach has supplied a looper they are forwarded as messages 0,
 * 1 and 2 to RenderHandler, which runs startRender, setViewport and stopRender there, and before
 * attach they only record state. createWindowSurface needs surfaceCreated set and builds the
 * FrameRenderer from the stored settings; drawFrame and release then use it. Setters store their
 * value at once and post a task so that a renderer, when present, picks it up on the render
 * thread. surfaceDestroyed blocks until stopRender signals through lock.
 */
package com.garmevel.horizonSDK;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.garmevel.horizonSDK.HVTView.AspectMode;
import com.garmevel.horizonSDK.HVTView.ScaleMode;

import app.media.BlockingTask;
import app.media.DisplayUtils;
import preview.RenderListener;
import preview.Renderer;
import app.render.EglContext;
import app.render.EglCore;
import app.render.EglWindowSurface;
import app.render.FrameRenderer;
import app.render.RotationHelper;

/**
 * 顯示在 SurfaceView 上面
 */

public class PreviewSurfaceRenderer implements Renderer {

    public final float density;
    public FrameRenderer renderer;
    /**
     * Holds -1 until setFrameInfo supplies real frame dimensions.
     */
    public int frameWidth;
    public int frameHeight;
    public boolean mirrored = true;

    public SurfaceView surfaceView;
    public RenderListener listener;
    /**
     * Holds -1 until a surfaceChanged callback reports a size; createWindowSurface only passes the
     * size on once it is known.
     */
    public int surfaceWidth, surfaceHeight;
    /**
     * Set by createWindowSurface and cleared by release; volatile so that other threads polling
     * isWindowReady see the change.
     */
    public volatile boolean windowReady;
    public boolean surfaceCreated;
    public EglWindowSurface windowSurface;
    public RenderHandler renderHandler;
    /**
     * Monitor used with released so that surfaceDestroyed can wait for the render thread to finish
     * stopRender.
     */
    public final Object lock = new Object();
    public boolean released;
    /**
     * When false, drawFrame returns before touching the EGL surface, so frames are dropped.
     */
    public volatile boolean enabled = true;

    public ScaleMode scaleMode = ScaleMode.NORMAL;
    public boolean flipHorizontal = true;
    public AspectMode aspectMode = AspectMode.ASPECT_FIT;
    public int backgroundColor = Color.rgb(128, 128, 128);

    /**
     * Holds -1 before any window surface exists; createWindowSurface resets it to 0 and it is
     * incremented after each swap.
     */
    public long frameCount;
    /**
     * Starts at -1 while rotation starts at 0, so the first drawFrame always applies the rotation
     * and re-sends the frame size.
     */
    public int appliedRotation;
    public int rotation;

    public PreviewSurfaceRenderer(SurfaceView surfaceView)
    {
        this.surfaceView = surfaceView;
        surfaceView.getHolder().addCallback(surfaceCallback);
        density = DisplayUtils.getDensity(surfaceView.getContext());
        frameWidth = frameHeight = surfaceWidth = surfaceHeight = -1;
        frameCount = -1;
        appliedRotation = -1;
        rotation = 0;
    }

    /**
     * Reads the renderer's transform parameters on the render thread by posting a BlockingTask and
     * returning its getResult; gives null before attach or when no renderer exists.
     */
    public float[] getMatrix() {
        if (renderHandler != null) {
            BlockingTask<float[]> task = new BlockingTask<float[]>() {
                @Override
                public void compute() {
                    if (renderer != null) {
                        result = renderer.getTransformParams();
                    } else {
                        result = null;
                    }
                }
            };
            renderHandler.post(task);
            return task.getResult();
        }
        return null;
    }

    public ScaleMode getScaleMode() {
        return scaleMode;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Asks the renderer, on the render thread, to convert from into to; gives false when not
     * attached or when no renderer exists.
     */
    public boolean isInRegion(final Point from, final Point to) {
        if (renderHandler != null) {
            BlockingTask<Boolean> task = new BlockingTask<Boolean>() {
                @Override
                public void compute() {
                    if (renderer != null) {
                        result = renderer.convertPoint(from, to);
                    } else {
                        result = false;
                    }
                }
            };
            renderHandler.post(task);
            return task.getResult();
        }
        return false;
    }

    /**
     * Stored first so that a renderer created later by createWindowSurface starts with this color;
     * the posted task updates a live renderer.
     */
    public void setBackgroundColor(final int color) {
        backgroundColor = color;
        if (renderHandler != null) {
            renderHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (renderer == null)
                        return;
                    renderer.setClearColor(color);
                }
            });
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAspectMode(AspectMode aspectFill) {
        this.aspectMode = aspectFill;
        if (renderHandler != null) {
            renderHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (renderer == null)
                        return;
                    renderer.setAspectFill(aspectMode);
                }
            });
        }
    }

    public void setFlipHorizontal(boolean flipHorizontal) {
        this.flipHorizontal = flipHorizontal;
        if (renderHandler != null) {
            renderHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (renderer == null)
                        return;
                    renderer.setBlurEnabled(PreviewSurfaceRenderer.this.flipHorizontal);
                }
            });
        }
    }

    public void setScaleMode(ScaleMode scaleMode) {
        this.scaleMode = scaleMode;
        if (renderHandler != null) {
            renderHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (renderer == null)
                        return;
                    renderer.setMode(PreviewSurfaceRenderer.this.scaleMode);
                }
            });
        }
    }

    public class RenderHandler extends android.os.Handler {
        public RenderHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // These message codes match the ones sent by surfaceCallback; for code 1, arg1 and
            // arg2 hold the width and height.
            switch (msg.what) {
                case 0: { // surface created
                    startRender();
                    break;
                }
                case 1: { // surface size changed
                    setViewport(msg.arg1, msg.arg2);
                    break;
                }
                case 2: { // surface destroyed
                    stopRender();
                    break;
                }
                default:
                    throw new RuntimeException("unknown message " + msg.what);
            }
        }
    }

    /**
     * Remembers the size even with no renderer, so createWindowSurface can apply it later.
     */
    public final void setViewport(int w, int h) {
        surfaceWidth = w;
        surfaceHeight = h;
        if (renderer != null) {
            renderer.setViewSize(w, h);
        }
    }

    public final void startRender() {
        surfaceCreated = true;
        listener.onRenderStart(this);
    }

    /**
     * The listener is told before released is set, so the waiting surfaceDestroyed call returns
     * only after the listener's onRenderStop has finished.
     */
    public final void stopRender() {
        listener.onRenderStop(this);
        surfaceCreated = false;
        synchronized (lock) {
            released = true;
            lock.notifyAll();
        }
    }

    @Override
    public void release() {
        // A second release without a createWindowSurface in between throws here.
        if (windowSurface == null)
            throw new RuntimeException("WindowSurface has been already released.");
        // Cleared first so that isWindowReady reports false while teardown is under way.
        windowReady = false;
        // The renderer's GL objects are freed while this surface's context is current.
        windowSurface.makeCurrent();
        renderer.release();
        windowSurface.releaseSurface();
        windowSurface = null;
        renderer = null;
    }

    @Override
    public void setViewSize(final int width, final int height) {
        renderer.setSurfaceAspect(width, height);
    }

    @Override
    public void detach() {
        listener = null;
        renderHandler = null;
    }

    @Override
    public void createWindowSurface(EglContext eglContext) {

        // Requires the surface-created state set by startRender, or by the callback before attach,
        // and throws if a window surface already exists.
        if (!surfaceCreated)
            throw new RuntimeException("Can't create WindowSurface when surface isn't ready.");
        if (windowSurface != null) {
            throw new RuntimeException("WindowSurface already initialised.");
        }
        Surface surface = surfaceView.getHolder().getSurface();
        windowSurface = new EglWindowSurface(eglContext, surface, false);
        windowSurface.makeCurrent();
        EglCore eglCore = new EglCore(EglCore.EglTarget.TEXTURE_EXT);
        renderer = new FrameRenderer(eglCore, true, scaleMode, density);
        renderer.setBlurEnabled(flipHorizontal);
        renderer.setAspectFill(this.aspectMode);
        renderer.setClearColor(backgroundColor);
        renderer.setMirrored(true);
        // Applies a size reported before the renderer existed; -1 means no surfaceChanged has
        // arrived yet.
        if (surfaceWidth != -1) {
            renderer.setViewSize(surfaceWidth, surfaceHeight);
        }
        frameCount = 0;
        windowReady = true;
    }

    @Override
    public boolean isSurfaceCreated() {
        return surfaceCreated;
    }

    @Override
    public boolean isWindowReady() {
        return windowReady;
    }

    public boolean frameDirty;

    @Override
    public void setFrameInfo(int frameWidth, int frameHeight, boolean mirrored) {
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.mirrored = mirrored;
        // The new size is applied lazily by the next drawFrame.
        frameDirty = true;
    }

    @Override
    public void setTexture(int degrees) {
        renderer.setRotation(degrees);
    }

    @Override
    public void drawFrame(int texId, long timestamp, float[] matrix, float[] info) {
        if (!enabled) return;
        windowSurface.makeCurrent();
        if (appliedRotation != rotation) {
            RotationHelper.apply(renderer, rotation);
            appliedRotation = rotation;
            frameDirty = true;
        }
        // Example: after setFrameInfo(1280, 720, false) the next drawFrame calls setVideoSize
        // once, then clears the flag so that later frames skip it.
        if (frameDirty) {
            renderer.setVideoSize(frameWidth, frameHeight, mirrored);
            frameDirty = false;
        }
        // info[0] and info[1] are passed straight to the renderer along with the texture transform
        // matrix.
        renderer.drawFrame(texId, matrix, info[0], info[1]);
        // Presents the drawn frame, so frameCount counts only frames that reached this point.
        windowSurface.swapBuffers();
        ++frameCount;
    }

    @Override
    public void attach(RenderListener listener, Looper looper) {
        this.listener = listener;
        // Messages from surfaceCallback go to this handler and run on the given looper's thread.
        this.renderHandler = new RenderHandler(looper);
    }

    public SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d("PreviewSurfaceRenderer", "onSurfaceCreated");
            if (renderHandler != null) {
                renderHandler.sendMessage(renderHandler.obtainMessage(0));
            } else {
                // Before attach there is no render thread, so the flag is set directly for a later
                // createWindowSurface.
                surfaceCreated = true;
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.i("PreviewSurfaceRenderer", "surfaceChanged fmt=" + format + " size=" + width + "x" + height + " holder=" + holder);
            if (renderHandler != null) {
                renderHandler.sendMessage(renderHandler.obtainMessage(1, width, height));
            } else {
                // Stored so that createWindowSurface can apply the size once the renderer exists.
                surfaceWidth = width;
                surfaceHeight = height;
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.i("PreviewSurfaceRenderer", "onSurfaceDestroyed");
            if (renderHandler != null) {
                // Reset before sending so that the wait below cannot see a stale true from an
                // earlier stopRender.
                released = false;
                renderHandler.sendMessage(renderHandler.obtainMessage(2));
                // Block until the render thread has stopped using the surface
                synchronized (lock) {
                    while (!released) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            // An interrupt is logged and the wait resumes, so this call returns
                            // only once released is true.
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // With no render thread there is nothing to wait for.
                surfaceCreated = false;
            }
        }
    };

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public AspectMode getAspectMode() {
        return aspectMode;
    }
}
