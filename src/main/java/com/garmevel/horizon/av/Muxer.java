/*
 * Base class that counts tracks across the video and audio encoder threads and calls the subclass
 * hooks under this object's lock. Each encoder adds its track when its output format is known,
 * hands every output buffer to writeEncoderOutput, and calls endTrack once at the end. Samples are
 * written only between the second addTrack and the second endTrack. Events are posted after the
 * lock is released.
 */
package com.garmevel.horizon.av;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.google.common.eventbus.EventBus;
import com.garmevel.horizon.av.events.MuxerFinishedEvent;
import com.garmevel.horizon.av.events.MuxerStartedAllTracksEvent;

import java.nio.ByteBuffer;

/**
 * Writes the video and the audio track of one recording into one file. It starts once both tracks
 * are added (posting MuxerStartedAllTracksEvent) and finishes once both have ended (posting
 * MuxerFinishedEvent). The encoders call it from their own threads.
 */
public abstract class Muxer {
    public enum FORMAT {
        MPEG4
    }

    /** Video and audio. */
    private static final int EXPECTED_TRACKS = 2;

    /**
     * Optional; when it is null, no events are posted.
     */
    private EventBus mEventBus;
    private int mTracksAdded;
    private int mTracksEnded;
    /**
     * Set only after onStart returns, inside the lock, so no sample reaches onWriteSampleData
     * before the file has started.
     */
    private boolean mStarted;

    public void setEventBus(EventBus eventBus) {
        mEventBus = eventBus;
    }

    /**
     * Adds a track with an encoder's output format and returns its index; the second track starts
     * the muxer.
     */
    public int addTrack(MediaFormat format) {
        int track;
        boolean startedNow = false;
        synchronized (this) {
            // A third addTrack throws before reaching onAddTrack.
            if (mTracksAdded == EXPECTED_TRACKS) {
                throw new IllegalStateException("All tracks are already added");
            }
            track = onAddTrack(format);
            if (++mTracksAdded == EXPECTED_TRACKS) {
                onStart();
                mStarted = true;
                startedNow = true;
            }
        }
        // Posted outside the synchronized block, so subscribers never run while this lock is held.
        if (startedNow) {
            post(new MuxerStartedAllTracksEvent());
        }
        return track;
    }

    /**
     * Writes an encoder's output buffer to the track, unless it holds the codec config, and gives
     * the buffer back. Samples that come before the muxer has started, or after it has finished,
     * are dropped.
     *
     * @return true when a sample was dropped because the muxer had not started yet
     */
    public boolean writeEncoderOutput(int track, MediaCodec encoder, int index, MediaCodec.BufferInfo info) {
        boolean droppedBeforeStart = false;
        // Codec config, empty buffers and buffers with no track yet (index -1) are not written,
        // but they are still released below.
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && track >= 0) {
            ByteBuffer data = encoder.getOutputBuffer(index);
            // Narrows the buffer to the bytes the encoder reported as valid.
            data.position(info.offset);
            data.limit(info.offset + info.size);
            synchronized (this) {
                if (mStarted && mTracksEnded < EXPECTED_TRACKS) {
                    onWriteSampleData(track, data, info);
                }
                // True only when the muxer has not started; a sample dropped after the finish
                // returns false.
                droppedBeforeStart = !mStarted;
            }
        }
        // Every buffer goes back to the encoder, written or not, or the encoder would run out of
        // output buffers.
        encoder.releaseOutputBuffer(index, false);
        return droppedBeforeStart;
    }

    /**
     * Called once by each encoder when its stream has ended, whether or not it added a track; the
     * second call closes the file.
     */
    public void endTrack() {
        boolean finishedNow = false;
        synchronized (this) {
            // Only the second call finishes; further calls raise the count without effect. When
            // fewer than two tracks were added, onFinish gets false.
            if (++mTracksEnded == EXPECTED_TRACKS) {
                onFinish(mStarted);
                finishedNow = true;
            }
        }
        if (finishedNow) {
            post(new MuxerFinishedEvent());
        }
    }

    private void post(Object event) {
        if (mEventBus != null) {
            mEventBus.post(event);
        }
    }

    protected abstract int onAddTrack(MediaFormat format);

    protected abstract void onStart();

    protected abstract void onWriteSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info);

    /**
     * Closes the file and frees the muxer; started is false when not all tracks came.
     */
    protected abstract void onFinish(boolean started);
}
