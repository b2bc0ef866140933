/*
 * Fills the theme grid: each cell shows a still frame of a raw video resource and a label that
 * counts from 1. The tap passes no theme in the intent. The static selectedTheme, written just
 * before the activity starts, is the only thing that tells the preview which theme was chosen.
 */
package com.veldarix.flashblinkcallandsms.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.veldarix.flashblinkcallandsms.R;
import com.veldarix.flashblinkcallandsms.callerscreen.activity.AnimationPreviewActivity;

/**
 * One grid cell per bundled theme video. A tap remembers the theme in selectedTheme and opens
 * the preview, which resolves an empty videoPath to that theme's video.
 */
public final class ThemeAdapter extends RecyclerView.Adapter {
    /**
     * Static, so every adapter instance shares it and it lives only as long as the process. It
     * holds an index into themeVideos.
     */
    public static int selectedTheme = 0;
    final Context context;
    /**
     * Raw resource ids, one per cell, in display order.
     */
    final int[] themeVideos;

    public ThemeAdapter(Context context, int[] themeVideos) {
        this.context = context;
        this.themeVideos = themeVideos;
    }

    @Override
    public final int getItemCount() {
        return this.themeVideos.length;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ThemeViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_theme, parent, false));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {
        ThemeViewHolder themeViewHolder = (ThemeViewHolder) holder;
        themeViewHolder.nameView.setText("Theme " + (pos + 1));
        // Shows the video's first frame in the cell.
        themeViewHolder.videoView.setVideoPath("android.resource://" + this.context.getPackageName() + "/" + this.themeVideos[pos]);
        themeViewHolder.videoView.seekTo(1);
        themeViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // pos is captured at bind time. A reused holder is bound again, which replaces
                // this listener, so each cell keeps its own index.
                selectedTheme = pos;
                Intent intent = new Intent(ThemeAdapter.this.context, AnimationPreviewActivity.class);
                intent.putExtra("videoPath", "");
                intent.putExtra("isShowSetThemeBtn", true);
                ThemeAdapter.this.context.startActivity(intent);
            }
        });
    }

    public static final class ThemeViewHolder extends RecyclerView.ViewHolder {
        VideoView videoView;
        TextView nameView;

        public ThemeViewHolder(View view) {
            super(view);
            this.videoView = view.findViewById(R.id.themeVideo);
            this.nameView = view.findViewById(R.id.themeName);
        }
    }
}
