/*
 * Lists every number saved in the "VideoSave" preferences, titled with its contact name, in a
 * single-column grid. onCreate loads the ad and toolbar, then setAdapter binds the views and calls
 * loadSavedItems. For each saved key, loadSavedItems looks up the display name and takes the mode
 * from VideoStatusPrefs, then hands the items to IndividualContactAdapter. The activity passes
 * itself to that adapter as its IntCallback, and onIndexSelected toggles the empty-state text.
 */
package com.veldarix.flashblinkcallandsms.callerscreen.activity;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veldarix.flashblinkcallandsms.R;
import com.veldarix.flashblinkcallandsms.callerscreen.adapter.IndividualContactAdapter;
import com.veldarix.flashblinkcallandsms.callerscreen.listeners.IntCallback;
import com.veldarix.flashblinkcallandsms.callerscreen.model.ThemeConfig;
import com.veldarix.flashblinkcallandsms.commons.VideoStatusPrefs;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Map;

public class ResetIndividualActivity extends AppCompatActivity implements IntCallback {
    Toolbar toolbar;
    RecyclerView recyclerView;
    ArrayList<ThemeConfig> items;
    private VideoStatusPrefs saveHistory;
    private TextView empty;

    /**
     * empty and saveHistory must be set before loadSavedItems runs, because it uses both.
     */
    private void setAdapter() {
        empty = (TextView) findViewById(R.id.tvRecentAvailable);
        saveHistory = new VideoStatusPrefs(this);
        recyclerView = (RecyclerView) findViewById(R.id.rvResetIndividual);

        this.items = new ArrayList<>();
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        loadSavedItems();
    }

    private void loadSavedItems() {
        // With no saved entries, only the empty text shows and no adapter is attached.
        if (getApplicationContext().getSharedPreferences("VideoSave", MODE_PRIVATE).getAll().entrySet().size() > 0) {
            empty.setVisibility(View.GONE);
            for (Map.Entry<String, ?> entry : getSharedPreferences("VideoSave", MODE_PRIVATE).getAll().entrySet()) {
                ThemeConfig currThemeConfig = new ThemeConfig();
                String phone = entry.getKey();
                String name = phone;
                // Looks up the display name for the saved number. With no matching row, the number
                // itself stays as the title, and a null cursor leaves the title blank; for
                // example, a saved key "+911234" with no contact is titled "+911234".
                Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
                Cursor c = getContentResolver().query(lookupUri, new String[]{ContactsContract.Data.DISPLAY_NAME}, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        name = c.getString(0);
                    }
                    c.close();
                } else {
                    name = "";
                }
                currThemeConfig.title = name;
                currThemeConfig.number = entry.getKey();
                // Mode comes from the same key in saveHistory. "Video" in any case stores the
                // saved value in videoPath; anything else stores it in imagePath. Saved values
                // must be strings, or the cast throws.
                if (saveHistory.getString(entry.getKey()).equalsIgnoreCase("Video")) {
                    currThemeConfig.mode = "Video";
                    currThemeConfig.videoPath = (String) entry.getValue();
                } else {
                    currThemeConfig.mode = "Image";
                    currThemeConfig.imagePath = (String) entry.getValue();
                }
                items.add(currThemeConfig);
            }

            // this is passed as the adapter's IntCallback, which links it to onIndexSelected.
            adapter = new IndividualContactAdapter(this, items, this);
            recyclerView.setAdapter(adapter);
        } else {
            empty.setVisibility(View.VISIBLE);
        }

    }

    IndividualContactAdapter adapter;

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onIndexSelected(int index) {
        // Index 0 shows the empty-state text, and any other value hides it.
        if (index == 0)
            empty.setVisibility(View.VISIBLE);
        else
            empty.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_individual);

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Reset Contact");
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(R.drawable.arrow_left);
        setSupportActionBar(toolbar);
        setAdapter();

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
