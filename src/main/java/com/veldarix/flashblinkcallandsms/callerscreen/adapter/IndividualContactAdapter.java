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

import androidx.appcompat.app.d;
import androidx.recyclerview.widget.RecyclerView;

import com.veldarix.flashblinkcallandsms.R;
import com.veldarix.flashblinkcallandsms.callerscreen.activity.AnimationPreviewActivity;
import com.veldarix.flashblinkcallandsms.callerscreen.listeners.IntCallback;
import com.veldarix.flashblinkcallandsms.callerscreen.model.ThemeConfig;
import com.veldarix.flashblinkcallandsms.commons.CircleImageView;

import java.util.ArrayList;

/**
 * Lists contacts that have an individual theme. Deleting one removes its "VideoSave" preference,
 * keyed by the entry's path field.
 */
public final class IndividualContactAdapter extends RecyclerView.a {
    final Context context;
    final ArrayList<ThemeConfig> contacts;
    final IntCallback listener;
    SharedPreferences preferences;

    public IndividualContactAdapter(Context context, ArrayList<ThemeConfig> arrayList, IntCallback intCallback) {
        this.contacts = arrayList;
        this.context = context;
        this.listener = intCallback;
        // Mode 0 is Context.MODE_PRIVATE.
        this.preferences = this.context.getSharedPreferences("VideoSave", 0);
    }

    @Override
    public final int a() {
        return this.contacts.size();
    }

    @Override
    public final int a(int i) {
        return i;
    }

    @Override
    public final RecyclerView.v a(ViewGroup viewGroup, int i) {
        return new IndividualViewHolder(LayoutInflater.from(this.context).inflate(R.layout.raw_reset_individual, viewGroup, false));
    }

    @Override
    public final void a(RecyclerView.v holder, final int pos) {
        IndividualViewHolder individualViewHolder = (IndividualViewHolder) holder;
        individualViewHolder.nameView.setText(this.contacts.get(pos).title);
        individualViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                IndividualContactAdapter adapter = IndividualContactAdapter.this;
                int i = pos;
                // Nothing changes until the user confirms; "No" only closes the dialog.
                new d.a(adapter.context, R.style.AppAlertDialog)
                        .a("Remove").b("Are you sure you want to remove from individual contact?")
                        .a("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // commit() writes synchronously, so the key is already gone before
                                // the list shrinks. The listener then receives the remaining
                                // count, for example 0 after the last entry is removed.
                                adapter.preferences.edit().remove(adapter.contacts.get(i).path).commit();
                                adapter.contacts.remove(i);
                                adapter.listener.onIndexSelected(adapter.contacts.size());
                                adapter.a_4.b();
                            }
                        }).b("No", null).c();
            }
        });
        individualViewHolder.a.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Preview opens with the set-theme button hidden. The extras map videoPath from
                // type, number from path and imagePath from value.
                Intent intent = new Intent(IndividualContactAdapter.this.context, AnimationPreviewActivity.class);
                intent.putExtra("videoPath", IndividualContactAdapter.this.contacts.get(pos).type);
                intent.putExtra("name", IndividualContactAdapter.this.contacts.get(pos).title);
                intent.putExtra("number", IndividualContactAdapter.this.contacts.get(pos).path);
                intent.putExtra("imagePath", IndividualContactAdapter.this.contacts.get(pos).value);
                intent.putExtra("isShowSetThemeBtn", false);
                IndividualContactAdapter.this.context.startActivity(intent);
            }
        });
    }


    public final class IndividualViewHolder extends RecyclerView.v {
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
