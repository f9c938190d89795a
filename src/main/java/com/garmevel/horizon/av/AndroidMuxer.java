/*
 * Adapts the abstract Muxer hooks to a platform MediaMuxer writing one file. The factory opens the
 * file; adding tracks, starting and writing samples pass straight through; finishing stops the
 * muxer if it was started and always releases it. Only MPEG-4 is mapped. Any other FORMAT throws
 * in outputFormat, which runs before the MediaMuxer is built, so no file is created for it.
 */
package com.garmevel.horizon.av;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

/**
 * Muxer over android.media.MediaMuxer.
 */
public class AndroidMuxer extends Muxer {
    private static final String TAG = "AndroidMuxer";

    /**
     * Owned by this object and released in onFinish; after that, further calls on it fail.
     */
    private final MediaMuxer mMuxer;

    private AndroidMuxer(String outputPath, FORMAT format) {
        try {
            // Creates (or truncates) the file at once.
            mMuxer = new MediaMuxer(outputPath, outputFormat(format));
        } catch (IOException e) {
            // Wrapped as unchecked so that create needs no throws clause; the IOException stays as
            // the cause.
            throw new UncheckedIOException("Cannot create " + outputPath, e);
        }
    }

    public static AndroidMuxer create(String outputPath, FORMAT format) {
        return new AndroidMuxer(outputPath, format);
    }

    private static int outputFormat(FORMAT format) {
        switch (format) {
            case MPEG4:
                return MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;
            default:
                throw new IllegalArgumentException("Unsupported format " + format);
        }
    }

    @Override
    protected int onAddTrack(MediaFormat format) {
        return mMuxer.addTrack(format);
    }

    @Override
    protected void onStart() {
        mMuxer.start();
    }

    @Override
    protected void onWriteSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        mMuxer.writeSampleData(track, data, info);
    }

    @Override
    protected void onFinish(boolean started) {
        try {
            // stop is only valid on a started muxer, so a muxer that never started goes straight
            // to release.
            if (started) {
                mMuxer.stop();
            }
        } catch (IllegalStateException e) {
            // MediaMuxer refuses to stop e.g. when a track got no sample; the file is unusable but
            // the recording must still come to an end.
            Log.w(TAG, "Muxer could not stop", e);
        } finally {
            // In finally, so the native muxer is freed even when stop throws something other than
            // IllegalStateException.
            mMuxer.release();
        }
    }
}
