/*
 * Lists the whitelisted domains from RecordAction and lets the user edit them through an AdBlock
 * instance. Adds and removes go through AdBlock, which writes the database and its in-memory set.
 * After each change, refresh() re-reads the whole list from the database, so the rows always show
 * the stored form of each domain.
 */
package com.selrirex.browserdownloader.Activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.selrirex.browserdownloader.Browser.AdBlock;
import com.selrirex.browserdownloader.Database.RecordAction;
import com.selrirex.browserdownloader.R;

import java.util.ArrayList;

/**
 * The whitelisted page domains, where ads are not blocked: add one from the field, remove one
 * from its row. The ad blocker sees the change at once.
 */
public class WhitelistActivity extends BDBaseActivity {
    private AdBlock adBlock;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.whitelist);
        // The constructor loads the bundled hosts once per process and reloads the whitelist from
        // the database.
        adBlock = new AdBlock(this);
        adapter = new ArrayAdapter<String>(this, R.layout.tab_list_item, R.id.tab_item_title, new ArrayList<>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // Captured per call because rows are recycled; the listener is set again each time
                // so it removes the domain now in this row.
                final String domain = getItem(position);
                Button remove = row.findViewById(R.id.tab_item_close);
                remove.setText(R.string.whitelist_remove);
                remove.setOnClickListener(v -> {
                    // Passes the stored string, which is already in the normalized form AdBlock
                    // saved.
                    adBlock.removeDomain(domain);
                    refresh();
                });
                return row;
            }
        };
        ((ListView) findViewById(R.id.whitelist_list)).setAdapter(adapter);

        final EditText input = findViewById(R.id.whitelist_input);
        findViewById(R.id.whitelist_add).setOnClickListener(v -> {
            String domain = input.getText().toString().trim();
            if (domain.isEmpty()) return;
            adBlock.addDomain(domain);
            input.setText("");
            refresh();
        });
        refresh();
    }

    /**
     * Opens the database read-only and replaces the adapter's contents with every stored domain.
     */
    private void refresh() {
        RecordAction action = new RecordAction(this);
        action.open(false);
        adapter.clear();
        adapter.addAll(action.listDomains());
        action.close();
    }
}
