package ru.zenmerel.cardashboard.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;
import java.util.List;

import ru.zenmerel.cardashboard.MainActivity;
import ru.zenmerel.cardashboard.classes.Audio;
import ru.zenmerel.cardashboard.classes.PlaybackStatus;
import ru.zenmerel.cardashboard.data.SQLHelper;
import ru.zenmerel.cardashboard.receivers.MediaPlayerStateReceiver;

/**
 * Plays the saved playlist. It is started with the "audioIndex" extra, takes the player actions
 * through onStartCommand and a new pick through the PLAY_NEW_AUDIO broadcast, and reports every
 * state change and, while playing, the position each second to MediaPlayerStateReceiver.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnCompletionListener {
    private static final String ACTION_PLAY = "ru.zenmerel.cardashboard.audioplayer.ACTION_PLAY";
    private static final String ACTION_PAUSE = "ru.zenmerel.cardashboard.audioplayer.ACTION_PAUSE";
    private static final String ACTION_NEXT = "ru.zenmerel.cardashboard.audioplayer.ACTION_NEXT";
    private static final String ACTION_PREVIOUS = "ru.zenmerel.cardashboard.audioplayer.ACTION_PREVIOUS";

    private final IBinder iBinder = new LocalBinder();
    private final Handler handler = new Handler();

    private MediaPlayer mediaPlayer;
    private List<Audio> audioList;
    private int audioIndex;
    private Audio activeAudio;
    /**
     * null while no track is loaded (before the first play, after an error or a stop).
     */
    private PlaybackStatus playbackStatus;

    // Sends the position every second for as long as the track plays
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playbackStatus == PlaybackStatus.PLAYING) {
                Intent intent = new Intent(MediaPlayerStateReceiver.ACTION_PROGRESS);
                intent.putExtra(MediaPlayerStateReceiver.EXTRA_AUDIO, activeAudio);
                intent.putExtra(MediaPlayerStateReceiver.EXTRA_PROGRESS, mediaPlayer.getCurrentPosition());
                sendBroadcast(intent);
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * A later pick in the catalog: the playlist was saved again, so it is reloaded before the new
     * index plays.
     */
    private final BroadcastReceiver playNewAudio = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            audioList = SQLHelper.getInstance(context).loadPlayList();
            audioIndex = intent.getIntExtra("audioIndex", audioIndex);
            playMedia();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(playNewAudio, new IntentFilter(MainActivity.Companion.getBroadcast_PLAY_NEW_AUDIO()));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent.hasExtra("audioIndex")) {
            audioList = SQLHelper.getInstance(this).loadPlayList();
            audioIndex = intent.getIntExtra("audioIndex", audioIndex);
            playMedia();
        }
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            resumeMedia();
        } else if (ACTION_PAUSE.equals(action)) {
            pauseMedia();
        } else if (ACTION_NEXT.equals(action)) {
            skipToNext();
        } else if (ACTION_PREVIOUS.equals(action)) {
            skipToPrevious();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        skipToNext();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(playNewAudio);
        stopMedia();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    /**
     * Loads and starts the track at audioIndex. An index outside the playlist, or a file that
     * cannot be opened, leaves the player stopped.
     */
    private void playMedia() {
        if (audioIndex < 0 || audioIndex >= audioList.size()) {
            stopMedia();
            return;
        }
        activeAudio = audioList.get(audioIndex);
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
        }
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(activeAudio.getData());
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            stopMedia();
            return;
        }
        Intent changed = new Intent(MediaPlayerStateReceiver.ACTION_AUDIO_CHANGED);
        changed.putExtra(MediaPlayerStateReceiver.EXTRA_AUDIO, activeAudio);
        sendBroadcast(changed);
        startPlaying();
    }

    private void startPlaying() {
        mediaPlayer.start();
        playbackStatus = PlaybackStatus.PLAYING;
        sendBroadcast(new Intent(MediaPlayerStateReceiver.ACTION_PLAY));
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
    }

    /**
     * Continues a paused track; with nothing loaded, the current index is played from the start.
     */
    private void resumeMedia() {
        if (playbackStatus == PlaybackStatus.PAUSED) {
            startPlaying();
        } else if (playbackStatus == null) {
            playMedia();
        }
    }

    private void pauseMedia() {
        if (playbackStatus == PlaybackStatus.PLAYING) {
            mediaPlayer.pause();
            playbackStatus = PlaybackStatus.PAUSED;
            handler.removeCallbacks(progressUpdater);
            sendBroadcast(new Intent(MediaPlayerStateReceiver.ACTION_PAUSED));
        }
    }

    private void stopMedia() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        playbackStatus = null;
        handler.removeCallbacks(progressUpdater);
        sendBroadcast(new Intent(MediaPlayerStateReceiver.ACTION_STOP));
    }

    // Next and previous wrap around the ends of the playlist.
    private void skipToNext() {
        if (audioList.isEmpty()) return;
        audioIndex = (audioIndex + 1) % audioList.size();
        playMedia();
    }

    private void skipToPrevious() {
        if (audioList.isEmpty()) return;
        audioIndex = (audioIndex - 1 + audioList.size()) % audioList.size();
        playMedia();
    }

    /**
     * Returned to the clients that bind; MainActivity only uses it to know the player is bound.
     */
    public class LocalBinder extends Binder {
    }
}
