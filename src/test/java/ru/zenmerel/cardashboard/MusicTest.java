/*
 * Exercises the music catalog activity and the main screen's player panel end to end: the setup
 * inserts four tracks by two artists and launches the main activity, and each test opens the
 * catalog from the track name, clicks its rows, and hands the catalog's result back to the main
 * activity. A MediaPlayer create listener keeps the newest player, so playback state and data
 * source can be checked, and looper time is advanced to show progress and track completion. The
 * RecyclerView is measured and laid out before every row lookup so its view holders exist.
 */
package ru.zenmerel.cardashboard;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.zenmerel.cardashboard.data.SQLHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The music catalog, the player panel of the main screen, and the video button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the album art files as the device does
public class MusicTest {
    private MediaPlayer player;
    private MainActivity main;

    @Before
    public void putTracks() throws Exception {
        // Keeps the newest MediaPlayer the app creates; assertPlaying checks that one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> this.player = player);
        // Durations are in seconds, and only Улица роз has an art file.
        StartApp.putTrack("Ария", "Герой асфальта", "Улица роз", 185, "hero.png");
        StartApp.putTrack("Ария", "Герой асфальта", "Беспечный ангел", 200, null);
        StartApp.putTrack("Ария", "Хиты", "Потерянный рай", 61, null);
        StartApp.putTrack("Кино", "Хиты", "Группа крови", 290, null);
        main = StartApp.launch().get();
    }

    @Test
    public void catalogGoesFromArtistsToATrackWhosePicksReachThePlayer() throws Exception {
        // "Play all" saves the whole library, in album order, and starts the player at its first track.
        MusicCatalogActivity catalog = openCatalog();
        shadowOf(catalog).clickMenuItem(R.id.itPlayAll);
        assertEquals(0, shadowOf(catalog).getResultIntent().getIntExtra("audioIndex", -1));
        // Album order is Ария's Герой асфальта, Ария's Хиты, then Кино's Хиты; inside the first
        // album Беспечный ангел comes before Улица роз though it was inserted later.
        assertEquals("[Беспечный ангел, Улица роз, Потерянный рай, Группа крови]", titles());
        returnFrom(catalog);
        // The panel shows artist, title and elapsed time in brackets.
        assertEquals("Ария - Беспечный ангел (0:00)", trackName());
        assertPlaying("/sdcard/Music/Ария - Беспечный ангел.mp3");

        catalog = openCatalog();
        assertEquals("Исполнители", catalog.getTitle());
        assertEquals("[Ария, Альбомов: 2, Треков: 3]", texts(row(catalog, 0)));
        assertEquals("[Кино, Альбомов: 1, Треков: 1]", texts(row(catalog, 1)));
        android.graphics.drawable.Drawable art = ((ImageView) row(catalog, 0).findViewById(R.id.imgAlbumArt)).getDrawable();
        assertEquals(0xFF1565C0, ((android.graphics.drawable.BitmapDrawable) art).getBitmap().getPixel(0, 0)); // the blue art file
        // Кино has no art file, so its row falls back to the ic_album resource.
        assertEquals(R.drawable.ic_album, shadowOf(((ImageView) row(catalog, 1).findViewById(R.id.imgAlbumArt))
                .getDrawable()).getCreatedFromResId());

        // Each click goes one level deeper, artist to albums to tracks, and the title follows; the
        // home menu item goes back up one level at a time.
        row(catalog, 0).performClick();
        assertEquals("Ария", catalog.getTitle());
        assertEquals("[Герой асфальта][Хиты]", texts(row(catalog, 0)) + texts(row(catalog, 1)));
        row(catalog, 1).performClick();
        assertEquals("Хиты", catalog.getTitle());
        assertEquals(1, list(catalog).getAdapter().getItemCount());
        assertEquals("[Потерянный рай, Ария, 1:01]", texts(row(catalog, 0)));
        shadowOf(catalog).clickMenuItem(android.R.id.home);
        assertEquals("Ария", catalog.getTitle());
        shadowOf(catalog).clickMenuItem(android.R.id.home);
        assertEquals("Исполнители", catalog.getTitle());
        row(catalog, 0).performClick();
        row(catalog, 0).performClick();
        // Track rows show title, artist and duration: 200 s is 3:20 and 185 s is 3:05.
        assertEquals("[Беспечный ангел, Ария, 3:20][Улица роз, Ария, 3:05]", texts(row(catalog, 0)) + texts(row(catalog, 1)));
        row(catalog, 1).performClick();

        // A pick saves the same playlist and returns its place in it.
        assertEquals(Activity.RESULT_OK, shadowOf(catalog).getResultCode());
        // Index 1 is Улица роз's place in the whole saved library, not its row in the album list
        // it was picked from.
        assertEquals(1, shadowOf(catalog).getResultIntent().getIntExtra("audioIndex", -1));
        assertEquals("[Беспечный ангел, Улица роз, Потерянный рай, Группа крови]", titles());
        returnFrom(catalog);
        assertEquals("Ария - Улица роз (0:00)", trackName());
        assertPlaying("/sdcard/Music/Ария - Улица роз.mp3");

        catalog = openCatalog();
        row(catalog, 1).performClick();
        row(catalog, 0).performClick();
        row(catalog, 0).performClick();
        // Path is Кино, Хиты, Группа крови; the result is handed over by hand here, no service has
        // been started before StartApp.pump, and afterwards Группа крови, index 3, plays.
        shadowOf(main).receiveResult(catalog.getIntent(), shadowOf(catalog).getResultCode(), shadowOf(catalog).getResultIntent());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        StartApp.pump();
        assertEquals("Кино - Группа крови (0:00)", trackName());
        assertPlaying("/sdcard/Music/Кино - Группа крови.mp3");
    }

    @Test
    public void panelPlaysPausesSkipsAndShowsTheTrackWithItsProgress() throws Exception {
        // Кино, Хиты, Группа крови: the last of the four in playlist order.
        pick(1, 0, 0);
        assertEquals("Кино - Группа крови (0:00)", trackName());
        assertEquals(R.drawable.ic_pause, playPauseIcon());
        // One second of play moves the shown time from 0:00 to 0:01.
        StartApp.runFor(1000);
        assertEquals("Кино - Группа крови (0:01)", trackName());

        click(R.id.imgPlayPause);
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_av_play_arrow, playPauseIcon());
        click(R.id.imgPlayPause);
        assertPlaying("/sdcard/Music/Кино - Группа крови.mp3");
        assertEquals(R.drawable.ic_pause, playPauseIcon());

        // Next from the last track wraps to the first, Беспечный ангел; Prev returns to Группа
        // крови and once more to Потерянный рай.
        click(R.id.imgNext);
        assertEquals("Ария - Беспечный ангел (0:00)", trackName());
        click(R.id.imgPrev);
        assertEquals("Кино - Группа крови (0:00)", trackName());
        click(R.id.imgPrev);
        assertEquals("Ария - Потерянный рай (0:00)", trackName());
        // Потерянный рай lasts 61 s, so 61.5 s of looper time ends it and play moves on to the
        // next track, Группа крови.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(61500));
        assertPlaying("/sdcard/Music/Кино - Группа крови.mp3");
        assertEquals("Кино - Группа крови (0:00)", trackName());
    }

    @Test
    public void videoButtonPlaysThePickedVideoWithTheMusicPausedFirst() throws Exception {
        // Music plays first, so the test can see it paused once the video is picked.
        pick(0, 0, 0);
        main.findViewById(R.id.btnVideo).performClick();
        ShadowActivity.IntentForResult pickVideo = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Utils.VIDEO_SELECT, pickVideo.requestCode);
        assertEquals("video/*", pickVideo.intent.getType());

        Uri video = Uri.parse("content://media/external/video/media/7");
        // Answering the picker pauses the player, turns the icon back to play, and starts
        // VideoActivity with the picked URI, whose VideoView starts on it.
        shadowOf(main).receiveResult(pickVideo.intent, Activity.RESULT_OK, new Intent().setData(video));
        StartApp.pump();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_av_play_arrow, playPauseIcon());
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        VideoView view = Robolectric.buildActivity(VideoActivity.class, play).setup().get().findViewById(R.id.videoView);
        assertEquals(video.toString(), shadowOf(view).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
    }

    /** Opens the catalog from the track name on the main screen; the interstitial stand-in never has an ad. */
    private MusicCatalogActivity openCatalog() {
        // Clicking the track name starts the catalog for a result with REQUEST_MUSIC.
        main.findViewById(R.id.tvTrackName).performClick();
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity.Companion.getREQUEST_MUSIC(), open.requestCode);
        // The catalog is built from that same intent so receiveResult later matches the main
        // activity's request.
        return Robolectric.buildActivity(MusicCatalogActivity.class, open.intent).setup().get();
    }

    /** Picks artist, album and track by their rows in the catalog and hands the result to the main screen. */
    private void pick(int artist, int album, int track) throws Exception {
        MusicCatalogActivity catalog = openCatalog();
        row(catalog, artist).performClick();
        row(catalog, album).performClick();
        row(catalog, track).performClick();
        returnFrom(catalog);
    }

    private void returnFrom(MusicCatalogActivity catalog) throws Exception {
        // A pick must finish the catalog before its result is handed on.
        assertTrue(catalog.isFinishing());
        shadowOf(main).receiveResult(catalog.getIntent(), shadowOf(catalog).getResultCode(), shadowOf(catalog).getResultIntent());
        // StartApp.pump runs after the result is delivered and before the panel is read.
        StartApp.pump();
    }

    private void click(int id) throws Exception {
        main.findViewById(id).performClick();
        StartApp.pump();
    }

    private void assertPlaying(String path) {
        assertTrue(player.isPlaying());
        // The data source must be the track's file path as the player was given it.
        assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
    }

    private String trackName() {
        return ((TextView) main.findViewById(R.id.tvTrackName)).getText().toString();
    }

    private int playPauseIcon() {
        return shadowOf(((ImageView) main.findViewById(R.id.imgPlayPause)).getDrawable()).getCreatedFromResId();
    }

    private String titles() {
        List<String> titles = new ArrayList<>();
        // Reads the playlist the app saved through SQLHelper, in order.
        for (ru.zenmerel.cardashboard.classes.Audio audio : SQLHelper.getInstance(main).loadPlayList()) titles.add(audio.getTitle());
        return titles.toString();
    }

    private static RecyclerView list(Activity catalog) {
        RecyclerView list = catalog.findViewById(R.id.rvMusic);
        // Measured and laid out at 480x800 on every call, because RecyclerView binds view holders
        // only during layout and the adapter's contents change between clicks; without it
        // findViewHolderForAdapterPosition gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static View row(Activity catalog, int position) {
        // The position must be among the rows bound by that layout, or the holder is null.
        return list(catalog).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts.toString();
    }

    /**
     * Walks depth first in child order, so texts come out in layout order, for example title,
     * artist and duration for a track row.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
