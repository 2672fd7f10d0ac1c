/*
 * Lists the device's contacts in a scrolling list with a search field above it. Each edit of the
 * field re-filters the list through the adapter's filterChar, and the Up arrow closes the screen
 * the same way as Back.
 */
package galvezo.sos;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import galvezo.sos.Adapters.ContactAdapter;
import galvezo.sos.Utils.BaseActivity;

//This is a helper activity to get contact from the device's agenda. GalvezoSOS uses a provided view to display them and features a search field.
public class GetContactsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_get_contacts);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.getContact));

        RecyclerView recyclerView = findViewById(R.id.contactList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is final so that the anonymous text watcher below can reach it.
        final ContactAdapter adapter = new ContactAdapter(this,recyclerView);
        recyclerView.setAdapter(adapter);

        EditText filter = findViewById(R.id.filter);
        filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // This runs after every change to the field, so typing, deleting and pasting all
            // re-filter the list.
            @Override
            public void afterTextChanged(Editable s) {
                    String str = s.toString();
                    if(str.equals(null)||str.equals(""))
                    {
                        // An empty field is passed as null instead of an empty string; any other
                        // text, spaces included, is passed as typed.
                        adapter.filterChar(null);
                    }
                    else
                    {
                        adapter.filterChar(str);
                    }
            }
        });

    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up is handled as Back, and returning true tells the action bar the event was consumed.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
