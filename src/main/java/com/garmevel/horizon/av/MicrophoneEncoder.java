/*
 * Captures 16-bit PCM from the camcorder microphone source and encodes it to AAC on a new thread
 * for each recording, handing every output buffer to a Muxer. reset(muxer) must come before every
 * startRecording, which takes that muxer and a fresh stop flag and clears mMuxer, so a second
 * start without a reset throws. stopRecording sets the current flag. The thread then marks its
 * next input chunk as the end of stream and drains the encoder. It releases the microphone and
 * codec, and calls muxer.endTrack whether or not anything failed.
 */
package com.garmevel.horizon.av;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import com.garmevel.horizon.helpers.CameraHelper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records the microphone as AAC into the muxer's audio track, with CameraHelper's audio settings.
 * Each recording runs on its own thread, from startRecording until the end of the stream after
 * stopRecording.
 */
public class MicrophoneEncoder {
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
    /** Samples per channel of one AAC frame; the microphone is read in chunks of this size. */
    private static final int SAMPLES_PER_FRAME = 1024;
    /**
     * Dequeue timeout in microseconds, 10 ms.
     */
    private static final long TIMEOUT_US = 10000;
    /** After the end of input, polls without output before giving up on the end of stream (1 s). */
    private static final int MAX_IDLE_POLLS_AT_END = 100;

    /**
     * Muxer for the next recording; startRecording takes it and clears it.
     */
    private volatile Muxer mMuxer;
    /** Stop flag of the current recording; each recording has its own. */
    private volatile AtomicBoolean mStopRequested = new AtomicBoolean();

    public MicrophoneEncoder() {
    }

    /**
     * Sets the muxer of the next recording.
     */
    public void reset(Muxer muxer) {
        mMuxer = muxer;
    }

    public void startRecording() {
        final Muxer muxer = mMuxer;
        if (muxer == null) {
            throw new IllegalStateException("reset(Muxer) must come before each recording");
        }
        // Cleared so that each recording needs its own reset call.
        mMuxer = null;
        // The thread gets this flag and the muxer as locals, so a later startRecording replaces
        // mStopRequested without touching a recording that is still running.
        final AtomicBoolean stopRequested = new AtomicBoolean();
        mStopRequested = stopRequested;
        new Thread(new Runnable() {
            @Override
            public void run() {
                record(muxer, stopRequested);
            }
        }, "MicrophoneEncoder").start();
    }

    /**
     * Ends the recording: the last chunk read is queued as the end of the stream, and the thread
     * ends the audio track once the encoder has delivered it.
     */
    public void stopRecording() {
        // Sets only the most recent recording's flag; an earlier thread still running keeps its
        // own.
        mStopRequested.set(true);
    }

    public void release() {
        // Returns without waiting; the recording thread frees the microphone and the codec itself.
        stopRecording();
    }

    private void record(Muxer muxer, AtomicBoolean stopRequested) {
        CameraHelper helper = CameraHelper.my();
        int sampleRate = helper.mAudioSampleRate;
        int channels = helper.mAudioChannels;
        // Any channel count other than 1 is recorded as stereo.
        int channelConfig = channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        // Bytes in one 1024-sample chunk of 16-bit PCM: 1024 × 2 × 2 = 4096 for stereo, 2048 for
        // mono.
        int frameBytes = SAMPLES_PER_FRAME * channels * 2;
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);

        MediaCodec encoder = null;
        AudioRecord audioRecord = null;
        try {
            // The buffer is four times the larger of the device minimum and one chunk, so there is
            // room for at least four chunks while the thread waits on the encoder.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, frameBytes) * 4);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                // e.g. without the RECORD_AUDIO permission
                throw new IllegalStateException("Microphone unavailable");
            }

            MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, sampleRate, channels);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, helper.getAudioBitrate());
            // Each input buffer receives at most one chunk.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, frameBytes);
            encoder = MediaCodec.createEncoderByType(MIME_TYPE);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            audioRecord.startRecording();

            encode(audioRecord, encoder, muxer, stopRequested, sampleRate, channels, frameBytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            try {
                if (audioRecord != null) {
                    // Skips stop when recording never began, for example when setup threw before
                    // audioRecord.startRecording.
                    if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        audioRecord.stop();
                    }
                    audioRecord.release();
                }
                if (encoder != null) {
                    encoder.stop();
                    encoder.release();
                }
            } finally {
                // Also when something failed, so that the muxer still closes the file.
                muxer.endTrack();
            }
        }
    }

    private static void encode(AudioRecord audioRecord, MediaCodec encoder, Muxer muxer, AtomicBoolean stopRequested,
                               int sampleRate, int channels, int frameBytes) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        byte[] pcm = new byte[frameBytes];
        // Same clock as the camera frames' timestamps; then counted in samples, so it never goes back.
        long startUs = System.nanoTime() / 1000;
        long samplesRead = 0;
        int track = -1;
        boolean inputEnded = false;
        int idlePolls = 0;

        while (true) {
            if (!inputEnded) {
                int inIndex = encoder.dequeueInputBuffer(TIMEOUT_US);
                if (inIndex >= 0) {
                    ByteBuffer input = encoder.getInputBuffer(inIndex);
                    input.clear();
                    // Reads no more than one chunk or the room left in the input buffer.
                    // AudioRecord's negative error codes become 0, so a failed read queues an
                    // empty buffer.
                    int read = Math.max(0, audioRecord.read(pcm, 0, Math.min(pcm.length, input.remaining())));
                    input.put(pcm, 0, read);
                    // Timestamp of the chunk's first sample, from the samples read before it. At
                    // 44100 Hz, after one 1024-sample chunk, it is 1024 × 1000000 / 44100 = 23219
                    // µs past startUs.
                    long ptsUs = startUs + samplesRead * 1000000L / sampleRate;
                    // Bytes to samples per channel: 4096 stereo bytes are 1024 samples.
                    samplesRead += read / (2 * channels);
                    // Read after the microphone read, so the chunk just read is the last one and
                    // carries the end-of-stream flag.
                    inputEnded = stopRequested.get();
                    encoder.queueInputBuffer(inIndex, 0, read, ptsUs,
                            inputEnded ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                }
            }

            // Takes all the output there is; once the input has ended, waits for the end of stream.
            while (true) {
                // Does not block while input still flows, so the loop returns to reading the
                // microphone; after the end of input it waits up to TIMEOUT_US on each poll.
                int outIndex = encoder.dequeueOutputBuffer(info, inputEnded ? TIMEOUT_US : 0);
                if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // Before the end of input, an empty poll just goes back to feeding input.
                    // After it, 100 empty polls in a row end the loop without an end-of-stream
                    // buffer.
                    if (inputEnded && ++idlePolls >= MAX_IDLE_POLLS_AT_END) {
                        return;
                    }
                    break;
                } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Adds the audio track once the encoder reports its format; until then track
                    // is -1 and the muxer drops the samples.
                    track = muxer.addTrack(encoder.getOutputFormat());
                } else if (outIndex >= 0) {
                    // Any output restarts the idle count.
                    idlePolls = 0;
                    muxer.writeEncoderOutput(track, encoder, outIndex, info);
                    // Stops once the end-of-stream buffer has gone to the muxer; record then
                    // releases everything and ends the track.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return;
                    }
                }
            }
        }
    }
}
