/*
 * Lists the bundled caller-screen theme videos in a two-column grid, under a banner ad and a
 * toolbar whose navigation icon goes back. The static themeVideos array is shared: ThemeAdapter
 * gets it here, and AnimationPreviewActivity indexes it with ThemeAdapter.selectedTheme to build
 * its default video URI, so both depend on the order of the entries.
 */
package com.veldarix.flashblinkcallandsms.callerscreen.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veldarix.flashblinkcallandsms.R;
import com.veldarix.flashblinkcallandsms.adapter.ThemeAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class CallerScreenThemeActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private RecyclerView themeList;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    /**
     * Six raw video resource ids, so valid indexes are 0 to 5. Adding or reordering entries
     * changes which video each grid position plays.
     */
    public static int[] themeVideos = {

            R.raw.video_1,
            R.raw.video_2,
            R.raw.video_3,
            R.raw.video_4,
            R.raw.video_5,
            R.raw.video_6


    } ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caller_screen_theme);

        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);


        toolbar = findViewById(R.id.toolbar_theme);
        themeList = findViewById(R.id.recThemes);
        // Span count 2 lays the theme thumbnails out two per row.
        themeList.setLayoutManager(new GridLayoutManager(this, 2));

        setSupportActionBar(toolbar);

        preferences = getSharedPreferences("MyPrefs",MODE_PRIVATE);
        editor = preferences.edit();



        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        ThemeAdapter adapter = new ThemeAdapter(this,themeVideos);
        themeList.setAdapter(adapter);

    }
}
