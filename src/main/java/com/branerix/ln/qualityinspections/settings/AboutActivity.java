/*
 * Shows each dependency returned by getDependencies as a two-line list row, and closes the screen
 * from the action bar's up arrow; it keeps no state beyond the list's adapter.
 */
package com.branerix.ln.qualityinspections.settings;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.inspectionorderslist.BaseActivity;

/**
 * Lists the third-party libraries of the app, read from assets/dependencies.txt: name and version
 * on the first line of a row, the license URL on the second.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.trackLogThread("AboutActivity Created");
        setContentView(R.layout.activity_about);
        setScreenTitle(R.string.about);
        // The action bar can be missing, for example under a theme without one, so the up arrow is
        // only enabled when it exists.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView listView = findViewById(R.id.about_list);
        listView.setAdapter(new ArrayAdapter<Dependency>(this, android.R.layout.simple_list_item_2, android.R.id.text1, getDependencies()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates or reuses the simple_list_item_2 row and fills text1 with
                // the item's toString; the next lines then replace that with name plus version,
                // and put the license URL in text2.
                View view = super.getView(position, convertView, parent);
                Dependency dependency = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(dependency.libName + " " + dependency.libVersion);
                ((TextView) view.findViewById(android.R.id.text2)).setText(dependency.libLicenseUrl);
                return view;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this activity and returns true so the event is not passed on;
        // other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
