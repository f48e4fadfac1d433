/*
 * Lazy singleton that gives metal-detector feedback: a periodic beep or short vibration, a looping
 * continuous beep, and a long vibration. initialize(context) must come before start(). start()
 * builds the SoundPool, loads the beep sample and posts pulseTask, which reposts itself every
 * interval milliseconds until stop() sets stopped. setInterval changes the pace and leaves
 * continuous mode, while startContinuous switches to a looping stream that holds back the pulses.
 * stopFeedback and resumeFeedback mute and unmute the looping stream instead of stopping it.
 */
package com.rennenia.metaldetector.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import com.exatools.metaldetector.R;

public class FeedbackManager {

    /**
     * While this is true, pulseTask keeps rescheduling itself but plays no pulses.
     */
    private boolean continuousPlaying;
    private Handler handler;
    /**
     * The delay in milliseconds between pulse ticks; a new value takes effect at the next repost.
     */
    private int interval;
    private Runnable pulseTask;
    private int beepSoundId;
    private SoundPool soundPool;
    private boolean enabled;
    private boolean active;
    private Context context;
    private boolean periodic;
    private boolean stopped;
    private float systemVolume;

    private static FeedbackManager instance;
    private boolean vibrationActive = false;
    private Vibrator vibrator;
    private SharedPreferences preferences;
    private boolean initializing;
    /**
     * Used for the 50 ms pulses and kept apart from vibrator, which holds the long vibration;
     * cancelVibration releases only vibrator.
     */
    private Vibrator cachedVibrator;
    private boolean soundLoaded;
    /**
     * The stream id returned by the looping play, which setVolume and stop later address.
     */
    private int continuousStreamId;

    public FeedbackManager() {
        // Repeats every interval until stopped; plays a pulse only when not in continuous mode
        pulseTask = new Runnable() {
            public void run() {
                if(!stopped) {
                    if (!continuousPlaying)
                        if (periodic) {
                            playFeedback();
                        }
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    public static FeedbackManager getInstance() {
        if(instance == null) {
            instance = new FeedbackManager();
        }
        return instance;
    }

    private void playFeedback() {
        if (preferences.getBoolean("sounds", false)) {
            // soundLoaded is set by the load listener, so pulses before the sample finishes
            // loading only log.
            if(soundLoaded) {
                Log.d("Metal", "Play volume: " + systemVolume);
                // Arguments are left and right volume 0.99, priority 1, loop 0 for a single play,
                // and rate 0.99.
                soundPool.play(beepSoundId, 0.99f, 0.99f, 1, 0, 0.99f);
                soundPool.resume(0);
            } else {
                Log.d("Metal", "Not loaded");
            }
        }

        if (preferences.getBoolean("vibration", false)) {
            vibrate();
        }
    }

    private void vibrate() {
        if(cachedVibrator == null) {
            cachedVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        cachedVibrator.vibrate(50);
    }

    public void setInterval(int interval) {
        if(continuousPlaying) {
            if (soundPool != null) {
                Log.d("Metal", "Should stop continuus sound");
                // The looping stream is stopped when leaving continuous mode, so pulses resume at
                // the next tick.
                soundPool.stop(continuousStreamId);
            }
        }
        continuousPlaying = false;
        this.interval = interval;
    }

    public void start() {
        Log.d("Metal", "Creating sound thread");

        // A repeat call restores volume and, after stop(), posts the pulse loop again.
        if(soundPool != null) {
            resumeFeedback();
            if(stopped) {
                stopped = false;
                // Removing the callback before posting keeps a single pulse loop running.
                handler.removeCallbacks(pulseTask);
                handler.postDelayed(pulseTask, interval);
            }
            Log.d("Metal", "Sound pool exist");
            return;
        }
        initializing = true;
        interval = 1000;
        periodic = true;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        systemVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);


        // With at most one stream, a new play can take the place of a sound that is still playing.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 90);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundLoaded = true;
            }
        });
        // Loading is asynchronous; until onLoadComplete runs, soundLoaded stays false.
        beepSoundId = soundPool.load(context, R.raw.beep, 1);

        // The Handler binds to the calling thread's looper, so start() must run on a looper thread
        // such as the main thread.
        handler = new Handler();
        stopped = false;
        enabled = false;
        active = true;
        handler.postDelayed(pulseTask, interval);
    }

    public boolean isPeriodic() {
        return periodic;
    }

    public void stopFeedback() {

        if(soundPool != null) {
            // Volume 0 mutes the looping stream without ending it, and resumeFeedback restores
            // 0.99.
            soundPool.setVolume(continuousStreamId,0.00f,0.00f);
        }
        if(vibrator != null && vibrationActive) {
            vibrator.cancel();
        }
        if(cachedVibrator != null) {
            cachedVibrator.cancel();
        }
    }

    public void startContinuous() {
        if(continuousPlaying) {
            return;
        }
        // With no SoundPool yet, nothing plays and continuousPlaying stays false, so a later call
        // can try again.
        if (soundPool != null) {
            Log.d("Metal", "Should play continuus sound");
            continuousPlaying = true;
            // Loop -1 repeats until setInterval stops this stream id.
            continuousStreamId = soundPool.play(beepSoundId, 0.99f, 0.99f, 1, -1, 0.99f);
        }
    }

    public void vibrateContinuous() {
        if(vibrator != null && vibrationActive) {
            // 9999999 ms is about 2.8 hours, long enough to last until it is cancelled.
            vibrator.vibrate(9999999);
        }
    }

    public void initialize(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPeriodic(boolean periodic) {
        this.periodic = periodic;
    }

    public void stop() {
        this.enabled = true;
        // pulseTask sees stopped on its next run and does not repost. The SoundPool is kept, so a
        // later start() takes the early-return path.
        this.stopped = true;
        this.active = false;

        stopFeedback();
    }

    public void cancelVibration() {
        if(vibrator != null) {
            vibrator.cancel();
            vibrationActive = false;
            // Releasing the reference lets startVibration start a new long vibration.
            vibrator = null;
        }
    }

    public void resumeFeedback() {
        if(soundPool != null) {
            soundPool.setVolume(continuousStreamId,0.99f,0.99f);
        }

        if(vibrator != null && vibrationActive) {
            vibrator.vibrate(9999999);
        }
    }

    public void startVibration() {
        // The vibration starts only when none is held, so repeat calls do not restart it.
        if(vibrator == null) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(9999999);
            vibrationActive = true;
        }
    }
}
