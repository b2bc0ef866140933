/*
 * Shows contacts that have an individual theme as rows titled by their ThemeConfig title. A row's
 * delete button opens a confirmation dialog. On Yes, the dialog deletes the stored preference,
 * removes the entry from the caller's list, reports the new count through IntCallback and rebinds
 * every row. Tapping a row opens AnimationPreviewActivity with that entry's video path, title,
 * number and image path.
 */
package com.veldarix.flashblinkcallandsms.callerscreen.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.veldarix.flashblinkcallandsms.R;
import com.veldarix.flashblinkcallandsms.callerscreen.activity.AnimationPreviewActivity;
import com.veldarix.flashblinkcallandsms.callerscreen.listeners.IntCallback;
import com.veldarix.flashblinkcallandsms.callerscreen.model.ThemeConfig;
import com.veldarix.flashblinkcallandsms.commons.CircleImageView;

import java.util.ArrayList;

/**
 * Lists contacts that have an individual theme. Deleting one removes its "VideoSave" preference,
 * keyed by the entry's number.
 */
public final class IndividualContactAdapter extends RecyclerView.Adapter {
    final Context context;
    /**
     * The caller's list itself. Deletions change it in place, so the caller sees the removals too.
     */
    final ArrayList<ThemeConfig> contacts;
    final IntCallback listener;
    /**
     * Private "VideoSave" preferences, whose keys are the entries' numbers.
     */
    SharedPreferences preferences;

    public IndividualContactAdapter(Context context, ArrayList<ThemeConfig> arrayList, IntCallback intCallback) {
        this.contacts = arrayList;
        this.context = context;
        this.listener = intCallback;
        this.preferences = this.context.getSharedPreferences("VideoSave", Context.MODE_PRIVATE);
    }

    @Override
    public final int getItemCount() {
        return this.contacts.size();
    }

    @Override
    public final int getItemViewType(int position) {
        // Using the position as the view type keeps a holder from being reused at another
        // position.
        return position;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new IndividualViewHolder(LayoutInflater.from(this.context).inflate(R.layout.raw_reset_individual, parent, false));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {
        IndividualViewHolder individualViewHolder = (IndividualViewHolder) holder;
        individualViewHolder.nameView.setText(this.contacts.get(pos).title);
        individualViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(context, R.style.AppAlertDialog)
                        .setTitle("Remove").setMessage("Are you sure you want to remove from individual contact?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // The key is read before contacts.remove(pos). Reversing the two
                                // lines would delete the preference of the entry that moves into
                                // pos. commit writes the change before it returns.
                                preferences.edit().remove(contacts.get(pos).number).commit();
                                contacts.remove(pos);
                                // The listener gets the count after removal. For example, deleting
                                // the only entry reports 0.
                                listener.onIndexSelected(contacts.size());
                                notifyDataSetChanged();
                            }
                        }).setNegativeButton("No", null).show();
            }
        });
        individualViewHolder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Preview opens with the set-theme button hidden.
                Intent intent = new Intent(IndividualContactAdapter.this.context, AnimationPreviewActivity.class);
                intent.putExtra("videoPath", IndividualContactAdapter.this.contacts.get(pos).videoPath);
                intent.putExtra("name", IndividualContactAdapter.this.contacts.get(pos).title);
                intent.putExtra("number", IndividualContactAdapter.this.contacts.get(pos).number);
                intent.putExtra("imagePath", IndividualContactAdapter.this.contacts.get(pos).imagePath);
                intent.putExtra("isShowSetThemeBtn", false);
                IndividualContactAdapter.this.context.startActivity(intent);
            }
        });
    }


    public final class IndividualViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView deleteButton;
        private CircleImageView photoView;

        public IndividualViewHolder(View view) {
            super(view);
            this.nameView = view.findViewById(R.id.tvname);
            this.deleteButton = view.findViewById(R.id.ivDelete);
            this.photoView = view.findViewById(R.id.ivcontact);
        }
    }
}
