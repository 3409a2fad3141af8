/*
 * Shows the companies held by RequestProperties as a list with a radio button per row and scrolls
 * to the default company named in the launching intent. A tap returns that company to the caller:
 * the launching intent is reused as the result, with the company added under "extraCompany" and
 * RESULT_OK. A search action filters the rows through CompanyListAdapter's filter. It is offered
 * only when more than eight companies are listed.
 */
package com.branerix.ln.qualityinspections.settings;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.inspectionorderslist.BaseActivity;
import com.branerix.ln.qualityinspections.inspectionorderslist.RequestProperties;

import java.util.ArrayList;

/**
 * CompanyListActivity is the Activity which shows list of Companies.
 */

public class CompanyListActivity extends BaseActivity implements AdapterView.OnItemClickListener{

    CompanyListAdapter companyListAdapter;
    Intent intent;
    TextView noDataText;
    Bundle bundle;
    SearchView searchView;
    ListView companyListView;
    /**
     * Index of the default company within the loaded list, used to scroll to it; -1 until initView
     * runs.
     */
    int selectedPos=-1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_list);

        try {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.company));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        initView();
        // Makes onPrepareOptionsMenu run again so the search action's visibility matches the list
        // just loaded.
        invalidateOptionsMenu();
    }

    public void initView(){
        companyListView = findViewById(R.id.company_list);
        noDataText = findViewById(R.id.no_data_text);
        ArrayList<Company> listItems = RequestProperties.getInstance(this).getCompanies();
        companyListAdapter = new CompanyListAdapter(listItems,this);
        // The launching intent must carry extras, since getExtras() is dereferenced here; its
        // "default_company" value picks the row to scroll to.
        selectedPos =Utils.getSelectedCompany(listItems, getIntent().getExtras().getString("default_company"));
        // With a null or empty list the adapter is never attached, so there are no rows, no clicks
        // and no search action; the no-data text shows instead.
        if(listItems!= null && listItems.size()>0) {
            companyListView.setVisibility(View.VISIBLE);
            noDataText.setVisibility(View.GONE);
            companyListView.setAdapter(companyListAdapter);
            companyListView.setSelection(selectedPos);
            companyListView.setOnItemClickListener(this);
        } else {
            companyListView.setVisibility(View.GONE);
            noDataText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.menu_search,menu);
            Utils.trackLogThread("Clicked Search");
            searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    applyFilter(s);
                    // Returning false lets SearchView do its default submit handling after the
                    // filter is started.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    applyFilter(s);
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private void applyFilter(String searchQuery) {
        try {
            if (companyListAdapter != null) {
                // Filtering runs asynchronously; the adapter swaps in the result and refreshes the
                // rows when it publishes.
                companyListAdapter.getFilter().filter(searchQuery);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (searchView != null && companyListAdapter != null) {
            // The search action is shown only for more than 8 companies, counted from the
            // currently filtered list; the no-data case has no list to count.
            if (companyListView.getAdapter() != null && companyListAdapter.getCount() > 8) {
                searchView.setVisibility(View.VISIBLE);
                menu.findItem(R.id.action_search).setVisible(true);
            } else {
                searchView.setVisibility(View.GONE);
                menu.findItem(R.id.action_search).setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reading the adapter back from the parent takes the item from the filtered list now
        // shown, which is what position refers to.
        companyListAdapter = (CompanyListAdapter) parent.getAdapter();
        Company company = companyListAdapter.getItem(position);
        // Marking the company before parceling makes the returned copy arrive with isChecked true.
        company.isChecked = true;
        // Because the launching intent is reused, its original extras, such as "default_company",
        // go back to the caller alongside "extraCompany".
        intent =getIntent();
        bundle = new Bundle();
        bundle.putParcelable("extraCompany",(Company)parent.getItemAtPosition(position));
        intent.putExtras(bundle);
        setResult(RESULT_OK,intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()  == android.R.id.home){
            Utils.trackLogThread("Clicked Home");
            finish();
        }
        // Returns true for every item, so any item other than home is consumed without action.
        return true;
    }

    @Override
    public void onBackPressed() {
        Utils.trackLogThread("Clicked:Back");
        // No result is set on this path, so the caller gets the default RESULT_CANCELED and no
        // company.
        finish();
    }
}
