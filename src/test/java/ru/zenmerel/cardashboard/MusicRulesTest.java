/*
 * Checks the music helpers against tracks added through StartApp.putTrack: the Utils catalog
 * queries read them back through the application's content resolver, millisecondsToTimeString
 * formats durations, and SQLHelper saves and reloads the playlist in order.
 */
package ru.zenmerel.cardashboard;

import android.app.Application;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.zenmerel.cardashboard.classes.Album;
import ru.zenmerel.cardashboard.classes.Artist;
import ru.zenmerel.cardashboard.classes.Audio;
import ru.zenmerel.cardashboard.data.SQLHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules the catalog and the player rest on. */
@RunWith(RobolectricTestRunner.class)
public class MusicRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void anAlbumsTracksAreOnlyThoseOfItsArtistWhileNoAlbumGivesTheWholeLibrary() throws Exception {
        StartApp.putTrack("Кино", "Хиты", "Группа крови", 290, null);
        StartApp.putTrack("Ария", "Хиты", "Потерянный рай", 61, null);
        StartApp.putTrack("Ария", "Герой асфальта", "Улица роз", 185, null);
        // Index 1 is Ария, the artist inserted second; its albums come in key order, Герой
        // асфальта before Хиты, so index 1 is its Хиты, which holds only Потерянный рай although
        // Кино has an album of the same name.
        Artist aria = Utils.getAllArtists(app.getContentResolver()).get(1);
        Album ariaHits = Utils.getAlbums(app.getContentResolver(), aria).get(1);

        assertEquals("[Потерянный рай]", titles(Utils.loadAudio(app, ariaHits)));
        assertEquals("[Группа крови, Потерянный рай, Улица роз]", titles(Utils.loadAudio(app, null)));
    }

    @Test
    public void anArtistsArtIsThatOfItsFirstAlbumWithArtInKeyOrder() throws Exception {
        // In key order Ария's albums are Альфа, Бета, Гамма; Альфа has no art, so Бета's beta.jpg
        // wins over Гамма's, resolved under Music in external storage, while Кино's only album has
        // none and gives null.
        StartApp.putTrack("Ария", "Гамма", "Третья", 100, "gamma.jpg");
        StartApp.putTrack("Ария", "Альфа", "Первая", 100, null);
        StartApp.putTrack("Ария", "Бета", "Вторая", 100, "beta.jpg");
        StartApp.putTrack("Кино", "Хиты", "Кукушка", 100, null);
        List<Artist> artists = Utils.getAllArtists(app.getContentResolver());

        assertEquals(new File(Environment.getExternalStorageDirectory(), "Music/beta.jpg").getPath(), artists.get(0).getArt());
        assertNull(artists.get(1).getArt());
    }

    @Test
    public void timeIsMinutesAndTwoDigitSeconds() {
        // 185_999 ms is 185 s, cut rather than rounded, so 3 minutes and 05 seconds; 4_500_000 ms
        // is 75 minutes and is not turned into hours.
        assertEquals("3:05", Utils.millisecondsToTimeString(app, 185_999));
        assertEquals("0:00", Utils.millisecondsToTimeString(app, 0));
        assertEquals("75:00", Utils.millisecondsToTimeString(app, 4_500_000));
    }

    @Test
    public void aSavedPlaylistLoadsBackInOrderAndASecondSaveReplacesIt() {
        SQLHelper helper = SQLHelper.getInstance(app);
        helper.savePlaylist(Arrays.asList(new Audio("/sdcard/Music/b.mp3", "Б", "Хиты", "Кино", 290_000),
                new Audio("/sdcard/Music/a.mp3", "А", "Хиты", "Ария", 61_000)));
        List<Audio> loaded = helper.loadPlayList();
        assertEquals(2, loaded.size());
        assertEquals("/sdcard/Music/b.mp3 Б Кино 290000", line(loaded.get(0)));
        assertEquals("/sdcard/Music/a.mp3 А Ария 61000", line(loaded.get(1)));

        // The second save holds one track and loading returns only it, so a save replaces the list
        // rather than appending.
        helper.savePlaylist(Arrays.asList(new Audio("/sdcard/Music/c.mp3", "В", "Альфа", "Ария", 100_000)));
        assertEquals("[В]", titles(helper.loadPlayList()));
    }

    /**
     * Joins path, title, artist and duration with spaces; the album is left out.
     */
    private static String line(Audio audio) {
        return audio.getData() + " " + audio.getTitle() + " " + audio.getArtist() + " " + audio.getDuration();
    }

    private static String titles(List<Audio> audios) {
        List<String> titles = new ArrayList<>();
        for (Audio audio : audios) titles.add(audio.getTitle());
        return titles.toString();
    }
}
