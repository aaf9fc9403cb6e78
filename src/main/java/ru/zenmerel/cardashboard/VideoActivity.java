/*
 * Shows the activity_video layout and starts playback of the intent's data URI in its VideoView as
 * soon as the activity is created.
 */
package ru.zenmerel.cardashboard;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.VideoView;

/**
 * Plays the video whose URI arrives as the intent's data.
 */
public class VideoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        VideoView videoView = findViewById(R.id.videoView);
        videoView.setVideoURI(getIntent().getData());
        // No media controller is attached, so playback starts without controls.
        videoView.start();
    }
}
