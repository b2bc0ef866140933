/*
 * Feeds a RecyclerView with contact rows showing name, number, a check mark and a photo, and lets
 * the rows be filtered by a text query. The constructor stores the caller's list twice: in the
 * static contacts field, which every filter pass reads, and in filteredContacts, which the row
 * count and binding read. The filter builds a subset from contacts, then publishResults swaps it
 * into filteredContacts, shows or hides ContactList.noContactText and refreshes the view. Each
 * bind marks the row checked by looking up a prefixed number in selectedNumbers, reports taps to
 * the listener by position, and starts a PhotoLoadTask that decodes the photo off the main thread
 * and hands it back through a callback.
 */
package com.veldarix.flashblinkcallandsms.callerscreen.adapter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.veldarix.flashblinkcallandsms.R;
import com.veldarix.flashblinkcallandsms.callerscreen.activity.ContactList;
import com.veldarix.flashblinkcallandsms.callerscreen.listeners.ClickListeners;
import com.veldarix.flashblinkcallandsms.callerscreen.model.ContactEntry;
import com.veldarix.flashblinkcallandsms.commons.CircleImageView;
import com.veldarix.flashblinkcallandsms.commons.VideoStatusPrefs;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

public final class ContactAdapter extends RecyclerView.Adapter implements Filterable {
    /**
     * Static, so it is shared by every instance, and each new adapter replaces the list that all
     * of them filter from.
     */
    public static ArrayList<ContactEntry> contacts = null;
    String alphaRegex = "^[a-zA-Z].*";
    /**
     * Replaced in the constructor by the caller's list itself, so changes the caller makes are
     * seen on the next bind.
     */
    ArrayList<String> selectedNumbers = new ArrayList<>();
    ClickListeners.ItemClickListener listener;
    VideoStatusPrefs prefs;
    /**
     * Compiled in the constructor from alphaRegex, which matches text starting with an ASCII
     * letter.
     */
    Pattern namePattern;
    String mediumFontFile = "Roboto-Medium.ttf";
    String regularFontFile = "Roboto-Regular.ttf";
    Context context;

    private String videoUri;
    /**
     * The list actually displayed. It starts as the same object as contacts, and after filtering
     * it holds the latest result.
     */
    public ArrayList<ContactEntry> filteredContacts;
    Typeface regularTypeface;
    Typeface mediumTypeface;
    int screenWidth;
    int screenHeight;


    public ContactAdapter(Context context, ArrayList<ContactEntry> contactList, ArrayList<String> selectedList, String videoUri, ClickListeners.ItemClickListener clickListener) {
        this.context = context;
        this.videoUri = videoUri;
        contacts = contactList;
        this.filteredContacts = contactList;
        this.selectedNumbers = selectedList;
        this.listener = clickListener;
        this.prefs = new VideoStatusPrefs(this.context);
        this.regularTypeface = Typeface.createFromAsset(this.context.getAssets(), this.regularFontFile);
        this.mediumTypeface = Typeface.createFromAsset(this.context.getAssets(), this.mediumFontFile);
        this.screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
        this.screenHeight = this.context.getResources().getDisplayMetrics().heightPixels;
        this.namePattern = Pattern.compile(this.alphaRegex);
    }

    @Override
    public final Filter getFilter() {
        // Each call builds a new Filter. Both callbacks read and write the enclosing adapter's
        // fields.
        return new Filter() {

            @Override
            protected final FilterResults performFiltering(CharSequence charSequence) {
                // A null constraint throws here on toString(). The name match ignores case, but
                // the number match is case-sensitive and uses the raw query.
                String text = charSequence.toString();
                ArrayList<ContactEntry> matches;
                // An empty query gives back the static list itself, not a copy, so the full list
                // is shown again.
                if (text.isEmpty()) {
                    matches = ContactAdapter.contacts;
                } else {
                    ArrayList arrayList = new ArrayList();
                    Iterator<ContactEntry> it = ContactAdapter.contacts.iterator();
                    while (it.hasNext()) {
                        ContactEntry next = it.next();
                        // For example, the query "ann" matches the name "Joanna", and the query
                        // "987" matches the number "9876543210".
                        if (next.name.toLowerCase().contains(text.toLowerCase()) || next.number.contains(charSequence)) {
                            arrayList.add(next);
                        }
                    }
                    matches = arrayList;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = matches;
                return filterResults;
            }

            @Override
            protected final void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Filter runs publishResults on the main thread, so the list swap and the view
                // updates below are done there.
                ContactAdapter.this.filteredContacts = (ArrayList) filterResults.values;
                // The empty-list text in ContactList is shown only when nothing matches.
                if (ContactAdapter.this.filteredContacts.size() == 0) {
                    ContactList.noContactText.setVisibility(View.VISIBLE);
                    Log.d("Tag", "Size=>" + ContactAdapter.this.filteredContacts.size());
                    for (int i = 0; i < ContactAdapter.this.filteredContacts.size(); i++) {
                        Log.d("Tag", ContactAdapter.this.filteredContacts.get(i).name);
                    }
                } else {
                    ContactList.noContactText.setVisibility(View.GONE);
                }
                // The whole list may have changed, so every row is rebound rather than only
                // changed items.
                ContactAdapter.this.notifyDataSetChanged();
            }
        };
    }

    @Override
    public final int getItemCount() {
        // Counts the filtered list, so after filtering, positions refer to filteredContacts and
        // not to contacts.
        return this.filteredContacts.size();
    }

    @Override
    public final int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView only reuses a holder for the same
        // position.
        return position;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ContactViewHolder(((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.contact_item, parent, false));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        final ContactViewHolder viewHolder = (ContactViewHolder) holder;
        try {
            // A final copy of the position for the click listener. It indexes filteredContacts as
            // it was at bind time.
            final int i = pos;
            String formattedPhone = this.filteredContacts.get(pos).number;
            // Numbers without a country code get the +91 prefix
            if (formattedPhone.length() <= 10) {
                formattedPhone = "+91" + formattedPhone;
            }
            viewHolder.nameView.setText(this.filteredContacts.get(pos).name);
            // The row shows the number as stored. The prefixed form is used only for the selection
            // lookup.
            viewHolder.numberView.setText(this.filteredContacts.get(pos).number);
            viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Log.d("SelectedPosition", "onClick position : " + i);
                    // The receiver gets an index into filteredContacts, so it has to resolve it
                    // against the filtered list, not the full one.
                    ContactAdapter.this.listener.onItemClick(view, i);
                }
            });
            // selectedNumbers must hold the prefixed form. For example, a number of 9876543210 is
            // looked up as +919876543210, while a number of 11 or more characters is looked up
            // unchanged.
            if (this.selectedNumbers.contains(formattedPhone)) {
                Log.i("onClick", " Adapter Set : True");
                viewHolder.checkBox.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_check_box));
            } else {
                Log.i("onClick", " Adapter Set : False");
                viewHolder.checkBox.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_uncheckbox));
            }
            // The photo is loaded by the entry's contact id. A new task starts on every bind.
            new PhotoLoadTask(this.context, this.filteredContacts.get(pos).id, new PhotoLoadTask.PhotoCallback() {

                @Override
                public final void onPhotoLoaded(Bitmap bitmap) {
                    viewHolder.photoView.setImageBitmap(bitmap);
                }
            }).execute(new Void[0]);
            viewHolder.nameView.setTypeface(this.regularTypeface);
            viewHolder.numberView.setTypeface(this.regularTypeface);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Static nested holder that looks up the row's child views once by id, so binding only sets
     * their contents.
     */
    public static final class ContactViewHolder extends RecyclerView.ViewHolder {
        LinearLayout itemLayout;
        TextView nameView;
        TextView numberView;
        CircleImageView photoView;
        LinearLayout selectedLayout;
        ImageView checkBox;

        public ContactViewHolder(View view) {
            super(view);
            this.nameView = view.findViewById(R.id.tvname);
            this.numberView = view.findViewById(R.id.tvContactNumber);
            this.itemLayout = view.findViewById(R.id.linearitem);
            this.photoView = view.findViewById(R.id.ivcontact);
            this.checkBox = view.findViewById(R.id.checkContact);
            this.selectedLayout = view.findViewById(R.id.loutSelected);
        }
    }

    /**
     * doInBackground runs loadPhoto on a worker thread, and onPostExecute hands the result to the
     * callback on the main thread. The bitmap travels in the photo field rather than in the return
     * value.
     */
    static final class PhotoLoadTask extends AsyncTask<Object, Object, Object> {
        Context context;
        PhotoCallback callback;
        String contactId;
        Bitmap photo;

        public interface PhotoCallback {
            void onPhotoLoaded(Bitmap bitmap);
        }

        public PhotoLoadTask(Context context, String contactId, PhotoCallback photoCallback) {
            this.contactId = contactId;
            this.context = context;
            this.callback = photoCallback;
        }

        // Loads the contact photo, falling back to the default contact icon
        private Void loadPhoto() {
            ContentResolver ctxResolver = this.context.getContentResolver();
            // The default icon is decoded first, so it is kept when the contact has no photo
            // stream.
            this.photo = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_cont_list);
            try {
                // The contact id is parsed as a decimal long to build the contact URI. A
                // non-numeric id throws NumberFormatException, which the IOException catch does
                // not handle.
                InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(ctxResolver, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(this.contactId)));
                if (stream != null) {
                    this.photo = BitmapFactory.decodeStream(stream);
                }
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public final Object doInBackground(Object[] objArr) {
            return loadPhoto();
        }

        @Override
        public final void onPostExecute(Object obj) {
            super.onPostExecute((Void) obj);
            // The callback receives whichever bitmap photo holds once loadPhoto has finished.
            this.callback.onPhotoLoaded(this.photo);
        }
    }
}
