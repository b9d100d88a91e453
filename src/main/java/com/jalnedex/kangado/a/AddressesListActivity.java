/*
 * Shows the saved addresses from AppState in a list, marking the one whose id matches the "code"
 * extra, and returns the tapped entry to the caller. The search button forwards the same extras to
 * AddressSearchActivity, using the address type as the request code, and a successful search
 * result is passed straight back unchanged. Either way the caller receives the same three extras,
 * "code", "label" and "address".
 */
package com.jalnedex.kangado.a;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalnedex.kangado.a.util.AppState;
import com.jalnedex.kangado.a.util.DonevilleDataFetch;
import com.jalnedex.kangado.a.util.KangoUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks one of the user's saved addresses (AppState's pending list, filled from address/list).
 * Extras in: "type" int (100/300/200/400), "title" String, "code" long (the address chosen so far,
 * which is checked in the list). Result OK: "code" String, "label" and "address". The search
 * button opens AddressSearchActivity with the same extras and hands its result back.
 */
public class AddressesListActivity extends AppCompatActivity {

    /**
     * Kept from the incoming intent so the search button can forward them and onActivityResult can
     * match the request code.
     */
    private int addressType;
    private String addressTitle;
    private long addressCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addresses_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        KangoUtils.setupToolbar(this, toolbar, true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        Intent intent = getIntent();
        // Type 100 is used when the caller sends none.
        addressType = intent.getIntExtra("type", 100);
        addressTitle = intent.getStringExtra("title");
        addressCode = intent.getLongExtra("code", 0);
        if (addressTitle != null)
            setTitle(addressTitle);

        // No loaded list yet is shown as an empty list, so the empty-view text appears instead of
        // a crash.
        List addresses = AppState.getAddresses();
        if (addresses == null)
            addresses = new ArrayList();
        // The list is used as AddressEntry items; this one instance backs both the adapter and the
        // click handler, so a position indexes the same entry.
        final List<DonevilleDataFetch.AddressEntry> entries = (List<DonevilleDataFetch.AddressEntry>) addresses;

        ListView listView = findViewById(R.id.addresses_list);
        listView.setEmptyView(findViewById(R.id.addresses_empty_text));
        listView.setAdapter(new AddressAdapter(entries));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                DonevilleDataFetch.AddressEntry entry = entries.get(position);
                Intent result = new Intent();
                result.putExtra("code", entry.code);
                result.putExtra("label", entry.description);
                result.putExtra("address", getAddressText(entry));
                setResult(RESULT_OK, result);
                finish();
            }
        });

        Button searchButton = findViewById(R.id.search_address_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent searchIntent = new Intent(AddressesListActivity.this, AddressSearchActivity.class);
                searchIntent.putExtra("type", addressType);
                searchIntent.putExtra("title", addressTitle);
                searchIntent.putExtra("code", addressCode);
                // The address type doubles as the request code; onActivityResult only accepts a
                // result with that same code.
                startActivityForResult(searchIntent, addressType);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // An address found by search is handed straight back to the form.
        if (requestCode == addressType && resultCode == RESULT_OK && data != null) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * The address lines of an entry, "listValue" then "listValue2", joined with a comma.
     */
    static String getAddressText(DonevilleDataFetch.AddressEntry entry) {

        // Either part may be null; e.g. value "1 Main St" and value2 "Springfield" give "1 Main
        // St, Springfield", only value2 "Springfield" gives "Springfield", and neither gives "".
        StringBuilder text = new StringBuilder();
        if (entry.value != null)
            text.append(entry.value);
        if (entry.value2 != null) {
            if (text.length() > 0)
                text.append(", ");
            text.append(entry.value2);
        }
        return text.toString();
    }

    private class AddressAdapter extends ArrayAdapter<DonevilleDataFetch.AddressEntry> {

        AddressAdapter(List<DonevilleDataFetch.AddressEntry> entries) {

            super(AddressesListActivity.this, R.layout.address_list_row, entries);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            if (row == null)
                row = LayoutInflater.from(getContext()).inflate(R.layout.address_list_row, parent, false);
            DonevilleDataFetch.AddressEntry entry = getItem(position);
            TextView labelText = row.findViewById(R.id.address_label_text);
            labelText.setText(entry.description);
            TextView addressText = row.findViewById(R.id.address_line_text);
            addressText.setText(getAddressText(entry));
            ImageView checkIcon = row.findViewById(R.id.address_check_icon);
            // The long code is compared as text with the entry's code, e.g. 1234 marks the entry
            // whose code is "1234"; the default 0 marks only an entry whose code is "0".
            checkIcon.setVisibility(String.valueOf(addressCode).equals(entry.code) ? View.VISIBLE : View.INVISIBLE);
            return row;
        }
    }
}
