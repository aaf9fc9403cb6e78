package ru.zenmerel.cardashboard.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import ru.zenmerel.cardashboard.classes.Audio;

/**
 * Receives the state broadcasts of MediaPlayerService and passes them to its listener. These
 * actions are broadcasts from the service; they differ from the audioplayer.ACTION_* commands sent
 * to the service.
 */
public class MediaPlayerStateReceiver extends BroadcastReceiver {
    /**
     * A new track is current; EXTRA_AUDIO holds it (may be absent when there is none).
     */
    public static final String ACTION_AUDIO_CHANGED = "ru.zenmerel.cardashboard.audioplayer.STATE_AUDIO_CHANGED";
    public static final String ACTION_PLAY = "ru.zenmerel.cardashboard.audioplayer.STATE_PLAY";
    public static final String ACTION_PAUSED = "ru.zenmerel.cardashboard.audioplayer.STATE_PAUSED";
    public static final String ACTION_STOP = "ru.zenmerel.cardashboard.audioplayer.STATE_STOP";
    /**
     * Playback position; EXTRA_AUDIO holds the track and EXTRA_PROGRESS the position in ms.
     */
    public static final String ACTION_PROGRESS = "ru.zenmerel.cardashboard.audioplayer.STATE_PROGRESS";
    /**
     * The Audio (Serializable) the broadcast is about.
     */
    public static final String EXTRA_AUDIO = "audio";
    /**
     * Playback position in milliseconds (int).
     */
    public static final String EXTRA_PROGRESS = "progress";

    public static IntentFilter mediaPlayerServiceIntentFilter = new IntentFilter();

    static {
        mediaPlayerServiceIntentFilter.addAction(ACTION_AUDIO_CHANGED);
        mediaPlayerServiceIntentFilter.addAction(ACTION_PLAY);
        mediaPlayerServiceIntentFilter.addAction(ACTION_PAUSED);
        mediaPlayerServiceIntentFilter.addAction(ACTION_STOP);
        mediaPlayerServiceIntentFilter.addAction(ACTION_PROGRESS);
    }

    private OnMediaPlayerStateChangedListener listener;

    public MediaPlayerStateReceiver(OnMediaPlayerStateChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null || listener == null) return;
        switch (action) {
            case ACTION_AUDIO_CHANGED:
                listener.onMediaPlayerAudioChanged((Audio) intent.getSerializableExtra(EXTRA_AUDIO));
                break;
            case ACTION_PLAY:
                listener.onMediaPlayerPlay();
                break;
            case ACTION_PAUSED:
                listener.onMediaPlayerPaused();
                break;
            case ACTION_STOP:
                listener.onMediaPlayerStop();
                break;
            case ACTION_PROGRESS:
                listener.onMediaProgress((Audio) intent.getSerializableExtra(EXTRA_AUDIO),
                        intent.getIntExtra(EXTRA_PROGRESS, 0));
                break;
        }
    }

    public interface OnMediaPlayerStateChangedListener {
        void onMediaPlayerAudioChanged(Audio audio);

        void onMediaPlayerPlay();

        void onMediaPlayerPaused();

        void onMediaPlayerStop();

        void onMediaProgress(Audio audio, int progress);
    }
}
