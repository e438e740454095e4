// Stand-in for ExoPlayer, which no registry here serves: keeps what it is told and plays no sound.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public class SimpleExoPlayer {

    private MediaSource mediaSource;
    private boolean prepared;
    private boolean playWhenReady;
    private boolean released;

    /** The stand-in holds no decoders to keep, so the mode is not kept. */
    public void setForegroundMode(boolean foregroundMode) {
    }

    public void prepare(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
        prepared = true;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    /** The media last prepared, or null once a reset has dropped it. */
    public MediaSource getMediaSource() {
        return mediaSource;
    }

    public boolean isPlaying() {
        return prepared && playWhenReady;
    }

    public void stop() {
        stop(false);
    }

    /** Stops playback; a reset also drops the prepared media. */
    public void stop(boolean reset) {
        prepared = false;
        if (reset) {
            mediaSource = null;
        }
    }

    /** Frees the player for good; it plays nothing after this. */
    public void release() {
        stop(true);
        released = true;
    }

    public boolean isReleased() {
        return released;
    }
}
