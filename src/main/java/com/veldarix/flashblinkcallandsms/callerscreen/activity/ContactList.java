/*
 * Lets the user tick the contacts who should get the video passed in the "SetVideoURI" extra, and
 * returns their numbers as the activity result. onCreate starts ContactLoadTask once contacts
 * permission is held, or asks for it first. The task's onPreExecute rebuilds selectedKeys from the
 * "VideoSave" preferences. Its doInBackground reads and sorts the contacts, and onPostExecute
 * builds a ContactAdapter that shares selectedKeys with the row click handler. The search box
 * filters that adapter, and the Done layout sends the ticks back with RESULT_OK, while back sends
 * RESULT_CANCELED.
 */
package com.veldarix.flashblinkcallandsms.callerscreen.activity;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veldarix.flashblinkcallandsms.R;
import com.veldarix.flashblinkcallandsms.callerscreen.adapter.ContactAdapter;
import com.veldarix.flashblinkcallandsms.callerscreen.listeners.ClickListeners;
import com.veldarix.flashblinkcallandsms.callerscreen.model.ContactEntry;
import com.veldarix.flashblinkcallandsms.commons.ContactsHelper;
import com.veldarix.flashblinkcallandsms.commons.FlashHelper;
import com.veldarix.flashblinkcallandsms.commons.PermissionUtils;
import com.veldarix.flashblinkcallandsms.commons.VideoStatusPrefs;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class ContactList extends AppCompatActivity {
    /**
     * The field is static, so it holds the view of whichever instance of this activity was created
     * last.
     */
    public static TextView noContactText;
    ContactAdapter adapter;
    /**
     * The load task's read replaces this list outright, and onPreExecute empties it; onPostExecute
     * builds the adapter over whatever this field holds at that moment.
     */
    ArrayList<ContactEntry> contacts = new ArrayList<>();
    Context context;
    int rowIndex;
    public String videoUri;
    Toolbar toolbar;
    String selectedNumber;
    RecyclerView recyclerView;
    VideoStatusPrefs prefHelper;
    RelativeLayout loadingLayout;
    private SearchView searchView;
    private TextView doneButton;
    private Menu optionsMenu;
    LinearLayout doneLayout;
    /**
     * These are the ticked numbers, in the form the click handler builds. The adapter shares this
     * same list, and it is what Done returns under Data_V.
     */
    ArrayList<String> selectedKeys = new ArrayList<>();
    int screenWidth,screenHeight;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1002 is handled here. Contacts load if permission is now held;
        // otherwise the dialog saying the permission is needed is shown.
        if (requestCode == 1002) {
            if (PermissionUtils.hasContactsPermission(this)) {
                new ContactLoadTask().execute();
            } else {
                PermissionUtils.showNecessaryPermissionDialog(this);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only collapses an expanded search box. The next one finishes with
        // RESULT_CANCELED, so the caller gets no selection.
        if (!searchView.isIconified()) {
            searchView.setIconified(true);
        } else {
            Log.d("Tag", "Set Result Cancelled");
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);
        context = this;
        
        
        
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);





        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Contacts");
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);

        doneLayout = (LinearLayout) findViewById(R.id.loutDone);
        loadingLayout = (RelativeLayout) findViewById(R.id.relpbar);
        noContactText = (TextView) findViewById(R.id.tvNoContactFound);
        recyclerView = (RecyclerView) findViewById(R.id.rcvclist);

        doneButton = (TextView) findViewById(R.id.tvDone);

        prefHelper = new VideoStatusPrefs(this);

        // Saved entries whose value equals this string start out ticked. Without the extra it is
        // null, no saved value's string equals null, and nothing is preselected.
        videoUri = getIntent().getStringExtra("SetVideoURI");

        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;


        doneButton.setTypeface(FlashHelper.getRobotoMediumFont(this));
        rowIndex = 0;

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The list stays hidden until onPostExecute attaches the adapter and swaps it in for the
        // loading layout.
        recyclerView.setVisibility(View.GONE);

        // With permission, loading starts at once; otherwise it waits for
        // onRequestPermissionsResult or onActivityResult to start it.
        if (PermissionUtils.hasContactsPermission(this)) {
            new ContactLoadTask().execute();
        } else {
            Log.d("ReadContactPermission", "init: ");
            PermissionUtils.requestContactsPermission(this);
        }


        doneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing ticked, a toast asks for a choice and the screen stays open. When
                // every contact is ticked and there are at least two, the list is cleared and only
                // CheckAllSelect true goes back. For example, 5 of 5 ticked returns the flag
                // alone, while 1 of 1 or 3 of 5 returns false plus the numbers under Data_V.
                if (selectedKeys.size() != 0) {
                    Intent resultIntent = new Intent();
                    if (contacts.size() > 1 && selectedKeys.size() == contacts.size()) {
                        selectedKeys.clear();
                        resultIntent.putExtra("CheckAllSelect", true);
                    } else {
                        resultIntent.putExtra("CheckAllSelect", false);
                        resultIntent.putExtra("Data_V", selectedKeys);
                    }
                    setResult(RESULT_OK, resultIntent);
                    finish();
                } else
                    Toast.makeText(context, "Please Select Any Contact", Toast.LENGTH_SHORT).show();

            }
        });

    }

    public void nothing(View v) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        optionsMenu = menu;
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchable = menu.findItem(R.id.search);
        searchView = (SearchView) searchable.getActionView();
        searchView.setQueryHint("Enter Name...");
        // Ties the view to this activity's searchable configuration. The unlimited maximum width
        // lets the expanded box span the whole toolbar.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setMaxWidth(Integer.MAX_VALUE);
        SearchView.SearchAutoComplete searchTextView = searchView.findViewById(R.id.search_src_text);
        searchTextView.setTextColor(getResources().getColor(R.color.white));
        searchTextView.setHintTextColor(getResources().getColor(R.color.white));
        searchView.setIconifiedByDefault(true);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Filtering runs on every keystroke as well as on submit. Before the first load
                // finishes, adapter is null and the query is dropped; returning false keeps the
                // SearchView's default handling.
                if (adapter != null)
                    adapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (adapter != null)
                    adapter.getFilter().filter(query);
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // get selected menu item
        int menuItemId = item.getItemId();
        // check selected menu item
        if (menuItemId == R.id.search) {
            return true;
        }
        // Refresh reruns the whole load, and its onPreExecute rebuilds selectedKeys from saved
        // preferences. Ticks made since the last load but not yet returned are therefore lost.
        if (menuItemId == R.id.refresh) {
            new ContactLoadTask().execute();

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 1001 has three outcomes. If granted, contacts load; if denied while a rationale
        // may be shown, the rationale appears; if denied with no rationale available, the
        // necessary-permission dialog appears.
        if (requestCode == 1001) {

            if (PermissionUtils.hasContactsPermission(this)) {
                new ContactLoadTask().execute();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                PermissionUtils.showContactsRationale(this);
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)
                    && !PermissionUtils.hasContactsPermission(this)) {
                PermissionUtils.showNecessaryPermissionDialog(this);
            }
        }
    }

    /**
     * onPreExecute and onPostExecute run on the main thread around doInBackground. onPostExecute
     * builds the adapter from the contacts field, not from the list doInBackground returns.
     */
    final class ContactLoadTask extends AsyncTask<Object, Object, ArrayList<ContactEntry>> {
        @Override
        protected ArrayList<ContactEntry> doInBackground(Object... params) {
            final ArrayList<ContactEntry> newContacts = new ArrayList<>();


            // Contacts are read on the UI thread; the returned list stays empty
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        contacts = ContactsHelper.getContacts(context);
                        Log.d("ContactLists", "run: " + contacts.size());
                        // Sorted by name, ignoring case.
                        Collections.sort(contacts, new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                ContactEntry contactItem1 = (ContactEntry) o1;
                                ContactEntry contactItem2 = (ContactEntry) o2;
                                return contactItem1.name.compareToIgnoreCase(contactItem2.name);
                            }
                        });

                    } catch (NullPointerException e) {
                        e.getMessage();
                    }
                }
            });


            return newContacts;

        }

        @Override
        protected void onPostExecute(ArrayList<ContactEntry> result) {
            super.onPostExecute(result);
            // The adapter gets the same selectedKeys list that the click handler below edits, plus
            // videoUri, so rows can show their tick state.
            adapter = new ContactAdapter(context, contacts, selectedKeys, videoUri, new ClickListeners.ItemClickListener() {

                @Override
                public void onItemClick(View view, int position) {
                    Log.d("SelectedPosition", "onRow : position " + String.valueOf(position));
                    Log.d("SelectedPosition", "onRow : position " + contacts.size());
                    // position indexes the adapter's filtered list, so a tap during a search maps
                    // to the shown contact. For example, a stored 10-digit number becomes "+91"
                    // followed by those digits, while a number of 11 or more characters is kept as
                    // it is.
                    selectedNumber = adapter.filteredContacts.get(position).number;
                    // Saved ticks carry the +91 prefix that the adapter shows them by.
                    if (selectedNumber.length() <= 10) {
                        selectedNumber = "+91" + selectedNumber;
                    }

                    ImageView checkImage = (ImageView) view.findViewById(R.id.checkContact);
                    // A tap toggles the contact. A number already in selectedKeys is removed and
                    // its row shows the empty box; otherwise it is added and shows the checked
                    // box. Only the tapped row's icon is changed here.
                    if (selectedKeys.contains(selectedNumber)) {
                        checkImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_uncheckbox));
                        selectedKeys.remove(selectedNumber);
                        Log.i("onClick", " : False");
                        Log.i("onClick", " :  contactNumber " + selectedNumber);
                        Log.i("onClick", " :  contactNumber size " + selectedKeys.size());
                    } else {
                        checkImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_box));
                        selectedKeys.add(selectedNumber);
                        Log.i("onClick", " : True");
                        Log.i("onClick", " :  contactNumber " + selectedNumber);
                        Log.i("onClick", " :  contactNumber size " + selectedKeys.size());
                    }

                }

            });

            recyclerView.setAdapter(adapter);

            recyclerView.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The selection starts from saved preferences. Every VideoSave key whose value's
            // string form equals videoUri is ticked, so reopening with the same video shows its
            // contacts as already chosen.
            selectedKeys.clear();
            for (Map.Entry<String, ?> entry : context.getSharedPreferences("VideoSave", MODE_PRIVATE).getAll().entrySet()) {
                Log.i("D-K-SharedPreferences", entry.getKey() + " : " + entry.getValue().toString());
                Log.d("VideoUriForContact", "onPreExecute: " + videoUri);
                if (entry.getValue().toString().equals(videoUri))
                    selectedKeys.add(entry.getKey());
            }


            recyclerView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            // Emptying contacts here keeps the previous load's entries out of the next adapter.
            contacts.clear();

        }
    }

}
