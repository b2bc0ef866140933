/*
 * Reads the clip once with mp4parser to find its length, which sets the range of both seek bars in
 * milliseconds. One listener serves both bars: it updates the labels and seeks the player to
 * whichever bar moved. Saving turns the bar positions back into seconds and passes them to trim.
 * trim maps each track to a range of sample indices and writes a new container. Nothing stops the
 * end bar from being dragged before the start bar; the save handler rejects such a span.
 */
package com.veldarix.flashblinkcallandsms.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.veldarix.flashblinkcallandsms.R;
import com.veldarix.flashblinkcallandsms.callerscreen.activity.AnimationPreviewActivity;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the video at SelectedVideoUri and lets the user choose a start and an end. Save writes
 * that span to a new mp4 in the app's files and opens it in the preview with the set button.
 */
public class TrimmerActivity extends AppCompatActivity {
    /**
     * Passed unchanged to both MovieCreator.build and setVideoPath, so it must be a form that both
     * of them accept.
     */
    String videoPath;
    VideoView videoView;
    SeekBar startSeekBar;
    SeekBar endSeekBar;
    TextView startText;
    TextView endText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trimmer);
        videoPath = getIntent().getStringExtra("SelectedVideoUri");
        videoView = (VideoView) findViewById(R.id.trimVideo);
        startSeekBar = (SeekBar) findViewById(R.id.trimStartSeekBar);
        endSeekBar = (SeekBar) findViewById(R.id.trimEndSeekBar);
        startText = (TextView) findViewById(R.id.trimStartText);
        endText = (TextView) findViewById(R.id.trimEndText);
        int durationMs;
        try {
            // Seconds times 1000, truncated to an int; for example, 12.3456 s gives 12345 ms. Any
            // parse failure closes the screen before playback starts.
            durationMs = (int) (durationSeconds(MovieCreator.build(videoPath)) * 1000);
        } catch (Exception e) {
            Log.d("TrimmerActivity", "onCreate: " + e.getMessage());
            Toast.makeText(this, R.string.toast_cannot_retrieve_selected_video, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        videoView.setVideoPath(videoPath);
        videoView.start();
        // Both bars run over the whole video in milliseconds; the span starts as all of it.
        startSeekBar.setMax(durationMs);
        endSeekBar.setMax(durationMs);
        endSeekBar.setProgress(durationMs);
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showSpan();
                // Seeks to the moved bar's own position, so dragging the end bar shows the frame
                // at the chosen end.
                videoView.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        startSeekBar.setOnSeekBarChangeListener(listener);
        endSeekBar.setOnSeekBarChangeListener(listener);
        showSpan();
        findViewById(R.id.btnSaveTrim).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refuses equal positions as well as a reversed span.
                if (endSeekBar.getProgress() <= startSeekBar.getProgress()) {
                    Toast.makeText(TrimmerActivity.this, "The end must come after the start", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The millisecond timestamp gives each save its own name in the private files
                // directory, so earlier trims are kept.
                File trimmed = new File(getFilesDir(), "trimmed_" + System.currentTimeMillis() + ".mp4");
                try {
                    // Bar positions are in milliseconds. Dividing by 1000.0 keeps the fraction, so
                    // 2500 becomes 2.5 s.
                    trim(videoPath, trimmed, startSeekBar.getProgress() / 1000.0, endSeekBar.getProgress() / 1000.0);
                } catch (Exception e) {
                    Log.d("TrimmerActivity", "trim: " + e.getMessage());
                    Toast.makeText(TrimmerActivity.this, R.string.toast_cannot_retrieve_selected_video, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(TrimmerActivity.this, AnimationPreviewActivity.class);
                intent.putExtra("videoPath", trimmed.getAbsolutePath());
                intent.putExtra("isDisableRingtone", false);
                intent.putExtra("isShowSetThemeBtn", true);
                startActivity(intent);
                // The trimmer closes, so going back from the preview skips past it.
                finish();
            }
        });
    }

    private void showSpan() {
        startText.setText(startSeekBar.getProgress() / 1000.0 + " s");
        endText.setText(endSeekBar.getProgress() / 1000.0 + " s");
    }

    /**
     * A movie lasts as long as its longest track. A track's length is its duration in timescale
     * units divided by the timescale; for example, 90000 units at 1000 per second is 90 s. An
     * empty track list gives 0.
     */
    private static double durationSeconds(Movie movie) {
        double seconds = 0;
        for (Track track : movie.getTracks()) {
            seconds = Math.max(seconds, (double) track.getDuration() / track.getTrackMetaData().getTimescale());
        }
        return seconds;
    }

    /**
     * Copies the samples from start to end (seconds) of every track into dst. A video track
     * starts at the last sync sample before start, so the copy opens on a key frame.
     */
    static void trim(String src, File dst, double start, double end) throws IOException {
        Movie movie = MovieCreator.build(src);
        List<Track> tracks = movie.getTracks();
        // Each track is taken out and added back cropped, so the built movie holds only the cut
        // versions, in their original order.
        movie.setTracks(new ArrayList<Track>());
        for (Track track : tracks) {
            long timescale = track.getTrackMetaData().getTimescale();
            long[] durations = track.getSampleDurations();
            long[] syncSamples = track.getSyncSamples();
            int from = 0;
            int to = durations.length;
            // Start time of sample i in timescale units, summed from the durations of the samples
            // before it.
            long time = 0;
            for (int i = 0; i < durations.length; i++) {
                double seconds = (double) time / timescale;
                // Sync sample numbers start at 1, hence i + 1; a null table lets every sample
                // qualify. The last qualifying sample at or before start wins. For example, with 1
                // s samples, sync numbers 1 and 6, and a start of 7.2, indices 0 and 5 qualify, so
                // from is 5 and the copy opens at 5 s.
                if (seconds <= start && (syncSamples == null || isSyncSample(syncSamples, i + 1))) {
                    from = i;
                }
                // to is the first sample that starts at or after end, and it is excluded. If no
                // sample does, everything up to the last sample is kept.
                if (seconds >= end) {
                    to = i;
                    break;
                }
                time += durations[i];
            }
            movie.addTrack(new CroppedTrack(track, from, to));
        }
        Container container = new DefaultMp4Builder().build(movie);
        FileOutputStream out = new FileOutputStream(dst);
        try {
            // The close sits in finally, so the stream is released even when the write throws.
            container.writeContainer(out.getChannel());
        } finally {
            out.close();
        }
    }

    /**
     * A linear scan, so trim costs the number of samples times the number of sync entries for each
     * track.
     */
    private static boolean isSyncSample(long[] syncSamples, long sampleNumber) {
        for (long syncSample : syncSamples) {
            if (syncSample == sampleNumber) {
                return true;
            }
        }
        return false;
    }
}
