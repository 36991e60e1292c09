/*
 * Plays voice files through one lazily created shared instance. playVoice releases any player
 * still held, builds a new one and prepares and starts it synchronously. Completion, a player
 * error and a failed start all go through finish, which records the status, drops the player and
 * tells the single registered listener.
 */
package com.lorvevio.chuangqi.chat;

import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * 语音播放：one shared player; playing a new voice stops the one before.
 */
public class MediaPlayTools {

    public static interface OnVoicePlayCompletionListener {
        void OnVoicePlayCompletion();
    }

    private static final int STATUS_ERROR = -1;
    private static final int STATUS_STOP = 0;
    private static final int STATUS_PLAYING = 1;

    private static MediaPlayTools mInstance;

    private MediaPlayer mMediaPlayer;
    private int mStatus = STATUS_STOP;
    private OnVoicePlayCompletionListener mOnVoicePlayCompletionListener;

    public static MediaPlayTools getInstance() {
        if (mInstance == null) {
            mInstance = new MediaPlayTools();
        }
        return mInstance;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setOnVoicePlayCompletionListener(OnVoicePlayCompletionListener listener) {
        mOnVoicePlayCompletionListener = listener;
    }

    /**
     * @param earphone 听筒播放 (the voice-call stream) instead of the speaker
     */
    @SuppressWarnings("deprecation")
    public void playVoice(String path, boolean earphone) {
        // The old player is released without going through finish, so a voice cut off by a new one
        // reports no completion.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(earphone ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish(STATUS_STOP);
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                finish(STATUS_ERROR);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            // This is reached only after start returns; an exception from setDataSource, prepare
            // or start skips it and ends in STATUS_ERROR instead.
            mStatus = STATUS_PLAYING;
        } catch (Exception e) {
            e.printStackTrace();
            finish(STATUS_ERROR);
        }
    }

    /**
     * Nulling mMediaPlayer here keeps the next playVoice from releasing the same player a second
     * time.
     */
    private void finish(int status) {
        mStatus = status;
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mOnVoicePlayCompletionListener != null) {
            mOnVoicePlayCompletionListener.OnVoicePlayCompletion();
        }
    }
}
