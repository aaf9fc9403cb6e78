/*
 * Browses the device music in three levels, artists then albums then tracks, and shows each level
 * in the same RecyclerView with a different layout manager. The adapters call back into the click
 * methods, which store the chosen artist or album and load the next level. The mode field records
 * the current level; the Up button goes back one level and is hidden at the artist level. Picking
 * a track or "play all" saves a playlist and a start index, returns the index as the activity
 * result, and closes the screen.
 */
package ru.zenmerel.cardashboard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Menu;
import android.view.MenuItem;

import java.util.List;

import ru.zenmerel.cardashboard.adapters.AlbumsAdapter;
import ru.zenmerel.cardashboard.adapters.ArtistsAdapter;
import ru.zenmerel.cardashboard.adapters.AudioAdapter;
import ru.zenmerel.cardashboard.classes.Album;
import ru.zenmerel.cardashboard.classes.Artist;
import ru.zenmerel.cardashboard.classes.Audio;
import ru.zenmerel.cardashboard.data.SQLHelper;

public class MusicCatalogActivity extends AppCompatActivity implements ArtistsAdapter.OnArtistItemClickListener,
        AlbumsAdapter.OnAlbumClickListener, AudioAdapter.OnAudioItemClickListener {
    /**
     * Level codes stored in mode; setMode also uses them to decide whether the Up arrow is shown.
     */
    private static final int ARTISTS = 100;
    private static final int ALBUMS = 101;
    private static final int AUDIOS = 102;
    List<Artist> artistList;
    List<Audio> audioList;
    RecyclerView rvMusic;
    private int mode;
    /**
     * Kept so Up from the track level can reload the albums of the same artist.
     */
    Artist currentArtist;
    Album currentAlbum;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_catalog);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Starts at the artist level, which also assigns rvMusic; loadAudios depends on that
        // assignment because it does not look the view up again.
        loadArtists();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.catalog_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                homePressed();
                break;
            case R.id.itPlayAll:
                // A null track means "play all", which playAudio turns into start index 0.
                playAudio(null);
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    private void homePressed() {
        // There is no ARTISTS case, so Up does nothing there; the arrow is also hidden at that
        // level.
        switch (mode) {
            case ALBUMS:
                loadArtists();
                break;
            case AUDIOS:
                loadAlbums(currentArtist);
                break;
        }
    }

    private void loadArtists() {
        artistList = Utils.getAllArtists(getContentResolver());
        rvMusic = findViewById(R.id.rvMusic);
        rvMusic.setLayoutManager(new LinearLayoutManager(this));
        ArtistsAdapter adapter = new ArtistsAdapter(artistList, this);
        rvMusic.setAdapter(adapter);
        setTitle(getString(R.string.artists));
        setMode(ARTISTS);
    }

    private void loadAlbums(Artist artist) {
        List<Album> albumList = Utils.getAlbums(getContentResolver(), artist);
        rvMusic = findViewById(R.id.rvMusic);
        // Albums are shown in a 3-column vertical staggered grid, while artists and tracks use a
        // plain vertical list.
        rvMusic.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        AlbumsAdapter adapter = new AlbumsAdapter(albumList, this);
        rvMusic.setAdapter(adapter);
        setTitle(artist.getName());
        setMode(ALBUMS);
    }

    @Override
    public void onArtistItemClick(Artist artist) {
        currentArtist = artist;
        loadAlbums(artist);
    }

    public void setMode(int mode) {
        this.mode = mode;
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(mode != ARTISTS);
    }


    private void loadAudios(Album album) {
        audioList = Utils.loadAudio(this, album);
        AudioAdapter audioAdapter = new AudioAdapter(audioList, this, this);
        rvMusic.setLayoutManager(new LinearLayoutManager(this));
        rvMusic.setAdapter(audioAdapter);
        setTitle(album.getTitle());
        setMode(AUDIOS);
    }

    @Override
    public void onAlbumClick(Album album) {
        currentAlbum = album;
        loadAudios(album);
    }

    @Override
    public void onAudioItemClick(Audio audio) {
        playAudio(audio);
    }


    /**
     * Saves the list from Utils.loadAudio(this, null) as the playlist, then finds the start index.
     * Index 0 means play all; -1 means the chosen track was not found. Otherwise it is the
     * position of the track whose data string matches. For example, if the chosen track's data
     * equals that of the third entry, index becomes 2. The loop does not stop at a match, so when
     * several tracks match, the last one wins. The index is stored under "audioIndex" and also
     * returned in the result intent.
     */
    public void playAudio(Audio audio) {
        List<Audio> newList = Utils.loadAudio(this,null);
        SQLHelper.getInstance(this).savePlaylist(newList);
        int index = audio == null ? 0 : -1;
        if (audio != null)
            for (Audio track : newList){
                if (track.getData().equals(audio.getData())) {
                    // indexOf looks the element up again through equals, not through the loop
                    // position.
                    index = newList.indexOf(track);
                }
            }

        Intent resultIntent = new Intent();
        resultIntent.putExtra("audioIndex",index);
        SQLHelper.getInstance(this).saveSetting("audioIndex",index);
        setResult(RESULT_OK,resultIntent);
        finish();
    }
}
