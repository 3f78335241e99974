/*
 * Plays an audio file by having a background thread decode it through NativeLib and stream the PCM
 * into an AudioTrack. Errors, state changes, progress and completion reach one listener through a
 * Handler on the main looper. parseAudio must come first: it stops any earlier thread and starts a
 * new AudioPlayer, which builds the track that play, pause and getAudioTrackState act on.
 * mAudioTrack, isPlaying and defaultBitrate are shared between the caller's thread and the player
 * thread.
 */
package com.lt.box.book.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;

import namibox.jni.NativeLib;

public class AudioHelper implements Handler.Callback {

   private AudioTrack mAudioTrack;
    private AudioManager mAudioManager;
    private Context mContext;
    String tag = "AudioHelper";
    private Handler mHandler;
    private NativeLib mLib;

    private AudioPlayer mPlayer;
    private AudioPlaylistener mListener;

    public boolean isPlaying = false;

    /**
     * Bits per second used to turn milliseconds into byte offsets and file length into total time;
     * a player overwrites it with the real bitrate, and the value stays for later players.
     */
    long defaultBitrate = 16000;
    int defaultSampleRate = 11025;

    public AudioHelper(Context context, File cacheFile) {
        mContext = context;
        // Bound to the main looper, so listener callbacks run on the main thread even though the
        // player thread sends the messages.
        mHandler = new Handler(context.getMainLooper(), this);
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mLib = new NativeLib();
    }


    @Override
    public boolean handleMessage(Message msg) {
        // Messages that arrive while no listener is set are dropped, not kept for later.
        if (mListener == null) return false;
        // Message codes: 0 error (obj is the text), 1 state change (arg1), 2 progress (arg1 =
        // position, arg2 = total time), 3 buffer percent, 4 complete.
        switch (msg.what) {
            case 0:
                mListener.playError((String) msg.obj);
                break;
            case 1:
                mListener.playStateChange(msg.arg1);
                break;
            case 2:
                mListener.playUpdate(msg.arg1, msg.arg2);
                break;
            case 3:
                mListener.bufferUpdate(msg.arg1);
                break;
            case 4:
                mListener.playComplete();
                break;
        }
        return false;
    }

    public void destroy() {
        // Stops the track and thread first; the player thread checks mHandler for null before its
        // error, progress and completion messages, so clearing it here silences them.
        stopAudio();
        if (mHandler != null) mHandler = null;
        if (mAudioManager != null) mAudioManager = null;
    }


    public void parseAudio(File audio, int startTime, boolean isWavFormat, float speed) {
        try {
            Log.i(tag, "playFile: " + startTime);
            // Only one player runs at a time: the previous thread is flagged and its track
            // released before a new one starts startTime milliseconds into the file.
            stopAudio();
            long length = audio.length();
            mPlayer = new AudioPlayer(audio, length, startTime, isWavFormat, speed);
            mPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The track is released only when it is not stopped. The thread is then flagged and
     * interrupted, and it releases the track it built again when its loop exits.
     */
    public void stopAudio() {
        if (mAudioTrack != null && mAudioTrack.getState() != mAudioTrack.STATE_UNINITIALIZED) {
            if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                try {
                    mAudioTrack.release();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
        if (mPlayer != null) {
            // Both the flag and the interrupt are needed: the loop exits on the flag, and the
            // isInterrupted checks keep it from building or feeding a track in between.
            mPlayer.destory();
            mPlayer.interrupt();
            mPlayer = null;
        }
    }


    public void setAudioPlayListener(AudioPlaylistener listener) {
        mListener = listener;
    }

    public int getAudioTrackState() {
        if (mAudioTrack != null) {
            return mAudioTrack.getPlayState();
        } else {
            // With no track the state reads as stopped, which is also the state that makes the
            // player thread build a new track.
            return AudioTrack.PLAYSTATE_STOPPED;
        }
    }

    public void play() {
        if (mAudioTrack == null) return;
        // Resumes only a paused, initialised track and then reports PLAYSTATE_PLAYING as message
        // 1; any other state is left alone.
        if (getAudioTrackState() == AudioTrack.PLAYSTATE_PAUSED && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            mAudioTrack.play();
            Message msg = mHandler.obtainMessage(1);
            msg.arg1 = AudioTrack.PLAYSTATE_PLAYING;
            mHandler.sendMessage(msg);
        }
    }

    public void pause() {
        if (mAudioTrack == null) return;
        // Mirror of play: only a playing, initialised track is paused, and PLAYSTATE_PAUSED is
        // reported.
        if (getAudioTrackState() == AudioTrack.PLAYSTATE_PLAYING && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            mAudioTrack.pause();
            Message msg = mHandler.obtainMessage(1);
            msg.arg1 = AudioTrack.PLAYSTATE_PAUSED;
            mHandler.sendMessage(msg);
        }
    }


    public interface AudioPlaylistener {
        void playError(String message);

        void playStateChange(int state);

        void playUpdate(int currentTime, int totalTime);

        void bufferUpdate(int percent);

        void playComplete();

        void focusChange(boolean mLossFocus);
    }

    private class AudioPlayer extends Thread {
        File audio;
        int startTime;
        long length;
        // The last track this thread built; mAudioTrack may by now be a newer player's.
        AudioTrack track;

        /**
         * Holds 1024 * 1024 shorts per player, and each write uses only the first minSize entries.
         */
        short[] audioBuffer = new short[1024 * 1024];
        int minSize;
        int samplerate;
        float speed;

        AudioPlayer(File file, long lenght, int startTime, boolean isMp3Format, float speed) {
            this.startTime = startTime;
            this.audio = file;
            this.length = lenght;
            this.speed = speed;
            isDestory = false;
        }

        boolean isDestory;

        public void destory() {
            Log.i(tag, "destory: " + startTime);
            isDestory = true;
            // Pending progress messages are removed so a stopped player's position does not reach
            // the listener after the stop.
            mHandler.removeMessages(2);
        }

        @Override
        public void run() {
            try {
                isPlaying = true;
                // Each pass either builds a track, when none exists or the current one is stopped,
                // or feeds one block to a playing track; while paused neither branch runs, and the
                // loop repeats until resume or destroy.
                while (isDestory == false) {
                    if (mAudioTrack != null) {
                        Log.d(tag, "mAudioTrack-getPlayState:" + mAudioTrack.getPlayState());
                    } else {
                        Log.d(tag, "mAudioTrack is null");
                    }
                    if (mAudioTrack == null || mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
                        Log.i(tag, "startTime: " + startTime);
                        Log.e(tag, audio.getAbsolutePath());
                        if (!isInterrupted()) {
                            // The decoder opens at byte offset startTime * bitrate / 8000, e.g.
                            // 3000 ms at 16000 bit/s gives byte 6000.
                            int rc = mLib.init(audio.getAbsolutePath(), startTime * defaultBitrate / 8000);
                            if (rc == -1) {
                                Log.i(tag, "Couldn't open file : " + audio.getAbsolutePath());
                                if (mHandler != null) {
                                    mHandler.obtainMessage(0, "Couldn't open file : " + audio.getAbsolutePath()).sendToTarget();
                                }
                                // A file that cannot be opened ends the thread after error message
                                // 0 with the path.
                                break;
                            }
                            samplerate = mLib.getAudioSamplerate();
                            if (samplerate == 0) {
                                samplerate = defaultSampleRate;
                            } else {
                                // A nonzero decoder rate is halved, e.g. 44100 becomes 22050, and
                                // the track is built at that rate.
                                samplerate /= 2;
                            }
                            Log.e(tag, "sample rate:" + samplerate);
                            long bitrate = mLib.getAudioBitrate();
                            Log.e(tag, "bit rate:" + bitrate);
                            // A differing real bitrate replaces the default and the decoder is
                            // reopened at the corrected offset, e.g. 3000 ms at 32000 bit/s gives
                            // byte 12000.
                            if (bitrate != defaultBitrate && bitrate != 0L) {
                                defaultBitrate = bitrate;
                                // 码率与默认值不同时按实际码率重新定位
                                mLib.init(audio.getAbsolutePath(), startTime * defaultBitrate / 8000);
                            }
                            minSize = AudioTrack.getMinBufferSize(samplerate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                            Log.i(tag, "initAudioTrack, minSize=" + minSize);
                            // getMinBufferSize returns a negative error code for unsupported
                            // parameters, so any value below 1 falls back to 1024.
                            if (minSize < 1) minSize = 1024;
                            // An initialised track that is not stopped is released before the
                            // field is replaced; the new track also goes into track, so this
                            // thread can release its own one on exit.
                            if (mAudioTrack != null && mAudioTrack.getState() != mAudioTrack.STATE_UNINITIALIZED) {
                                if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                                    mAudioTrack.release();
                                }
                            }
                            mAudioTrack = track = new AudioTrack(AudioManager.STREAM_MUSIC, samplerate, AudioFormat.CHANNEL_OUT_STEREO
                                    , AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
                            // The speed keeps the pitch; the decoder's time, and so each segment's
                            // end, does not depend on it.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                mAudioTrack.setPlaybackParams(new PlaybackParams().setSpeed(speed));
                            }
                            mAudioTrack.play();
                        }
                    } else if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && !isInterrupted()) {
                        // minSize samples are decoded into the buffer, and the same count is
                        // written to the stream-mode track.
                        mLib.getAudioBuf(audioBuffer, minSize);
                        mAudioTrack.write(audioBuffer, 0, minSize);
                        // The file's length at its bitrate gives its total time, e.g. 24869 bytes
                        // at 32000 bit/s last 6217 ms.
                        int totalTime = (int) (length * 8000 / defaultBitrate);
                        int cur = mLib.getTime();
                        if (mHandler != null) {
                            Message msg = mHandler.obtainMessage(2);
                            // The position sent adds startTime to the decoder's time, e.g.
                            // startTime 3000 and a decoder time of 500 give 3500 ms.
                            msg.arg1 = startTime + cur;
                            msg.arg2 = totalTime;
                            mHandler.sendMessage(msg);
                        }
                        // At the end of the file the playback is complete and the thread ends.
                        if (startTime + cur >= totalTime) {
                            if (mHandler != null) {
                                mHandler.sendEmptyMessage(4);
                            }
                            break;
                        }
                    }
                }
                isPlaying = false;
                Log.i(tag, "Thread End");
            } catch (Exception e) {
                isPlaying = false;
                e.printStackTrace();
            }
            // Only the track this thread built is released here, so a newer player's track in
            // mAudioTrack is left alone.
            if (track != null && track.getState() != AudioTrack.STATE_UNINITIALIZED) {
                track.release();
            }
        }
    }

}
