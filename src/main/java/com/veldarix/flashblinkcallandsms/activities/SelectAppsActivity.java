/*
 * Builds the list once in onCreate from the launcher query, remembering each package it shows. A
 * switch change writes its preference at once and then recomputes the activity result from those
 * same packages. Keys for packages that are no longer listed therefore never count toward
 * IsEnabled.
 */
package com.veldarix.flashblinkcallandsms.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.veldarix.flashblinkcallandsms.R;
import com.veldarix.flashblinkcallandsms.commons.AppPreferences;

import java.util.ArrayList;

/**
 * Lists the launchable apps, each with a switch stored under its package name, which
 * NotificationListenerExampleService reads. Leaving always returns RESULT_OK, with IsEnabled
 * true when at least one listed app is switched on.
 */
public class SelectAppsActivity extends AppCompatActivity {
    /**
     * Packages in display order, one per row. It is used both to skip repeated launcher entries
     * and as the set that setEnabledResult checks.
     */
    private final ArrayList<String> packageNames = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_apps);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Select apps");
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(R.drawable.arrow_left);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        LinearLayout appList = (LinearLayout) findViewById(R.id.appList);
        PackageManager packageManager = getPackageManager();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(launcherIntent, 0)) {
            // Final so that the switch listener below can capture it. Each row's listener writes
            // only its own package's key.
            final String packageName = resolveInfo.activityInfo.packageName;
            // An app with several launcher entries gets one row.
            if (packageNames.contains(packageName)) {
                continue;
            }
            packageNames.add(packageName);
            View row = getLayoutInflater().inflate(R.layout.item_app, appList, false);
            ((TextView) row.findViewById(R.id.appName)).setText(resolveInfo.loadLabel(packageManager));
            SwitchCompat appSwitch = (SwitchCompat) row.findViewById(R.id.appSwitch);
            // The stored state is applied before the listener is attached, so this setChecked
            // writes nothing back.
            appSwitch.setChecked(AppPreferences.getNamedBoolean(this, packageName));
            appSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppPreferences.setNamedBoolean(SelectAppsActivity.this, packageName, isChecked);
                    setEnabledResult();
                }
            });
            appList.addView(row);
        }
        // A result is set even if nothing is toggled, so leaving without changes still returns
        // RESULT_OK with the stored state. With no listed apps, IsEnabled is false.
        setEnabledResult();
    }

    /**
     * Kept up to date, so that every way out returns it.
     */
    private void setEnabledResult() {
        // Stops at the first enabled package. For example, with three apps where only the second
        // is on, it reads two keys and returns true.
        boolean isEnabled = false;
        for (String packageName : packageNames) {
            if (AppPreferences.getNamedBoolean(this, packageName)) {
                isEnabled = true;
                break;
            }
        }
        setResult(RESULT_OK, new Intent().putExtra("IsEnabled", isEnabled));
    }
}
