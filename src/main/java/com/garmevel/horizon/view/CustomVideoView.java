/*
 * A VideoView that reports every start and pause to one PlayPauseListener after the playback call
 * itself has run, so a page can keep its play button in step whoever changed playback. The
 * listener and the activity are set by the page after construction. With no listener set, start
 * and pause behave like VideoView's own.
 */
package com.garmevel.horizon.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that tells its page when playback starts or pauses, whoever started or paused it (the
 * page's play button, the media controller, or the pager while swiping).
 */
public class CustomVideoView extends VideoView {

    public interface PlayPauseListener {
        void onPlay();

        void onPause();
    }

    private PlayPauseListener mPlayPauseListener;
    private Activity mAttachedActivity;

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAttachedActivity(Activity activity) {
        mAttachedActivity = activity;
    }

    public void setPlayPauseListener(PlayPauseListener listener) {
        mPlayPauseListener = listener;
    }

    @Override
    public void start() {
        // The listener runs after super.start(), when playback has been requested. VideoView may
        // still hold back the actual start until the video is prepared.
        super.start();
        if (mPlayPauseListener != null) {
            mPlayPauseListener.onPlay();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (mPlayPauseListener != null) {
            mPlayPauseListener.onPause();
        }
    }
}
