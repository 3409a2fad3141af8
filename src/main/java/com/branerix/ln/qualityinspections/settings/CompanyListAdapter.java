/*
 * List adapter for companies, with a radio button per row and a text filter. tempList keeps the
 * full list passed in. companyArrayList is what rows are drawn from, and each published filter
 * result replaces it. An empty query restores the full list; a query with no matches keeps the
 * current rows and shows a no-data toast.
 */
package com.branerix.ln.qualityinspections.settings;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.branerix.ln.qualityinspections.R;

import java.util.ArrayList;

public class CompanyListAdapter extends BaseAdapter implements Filterable {

    ArrayList<Company> companyArrayList;
    ArrayList<Company> tempList;
    private Context context;

    public CompanyListAdapter(ArrayList<Company> companyArrayList, Context context) {
        this.companyArrayList = companyArrayList;
        // Both fields start as the same list and only companyArrayList is reassigned later, so
        // every search starts from the unfiltered tempList.
        this.tempList = companyArrayList;
        this.context = context;
    }

    @Override
    public int getCount() {
        // Counts the rows shown now, which is the filtered list, not tempList.
        return companyArrayList.size();
    }

    @Override
    public Company getItem(int position) {
        return companyArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            // Keeps the parent's context for the toast in publishResults.
            context = viewGroup.getContext();
            view = inflater.inflate(R.layout.adapter_company_list, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Each bind sets the radio button from the company's isChecked, so a recycled row never
        // keeps the previous row's state.
        holder.updateObject(getItem(position));
        return view;
    }

    public class ViewHolder {
        TextView companyId;
        RadioButton companySelection;

        public ViewHolder(View view) {
            companyId =  view.findViewById(R.id.adapter_company_number);
            companySelection = (RadioButton) view.findViewById(R.id.adapter_company_radioButton);
        }

        public void updateObject(Company company) {
            companyId.setText(company.toString());
            if(company.isChecked){
                companySelection.setChecked(true);
            }else{
                companySelection.setChecked(false);
            }
        }
    }

    @Override
    public Filter getFilter() {
        return new CompanySearch();
    }

    public class CompanySearch extends Filter{

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults results = new FilterResults();

            try {
                // Matching ignores case and surrounding spaces, e.g. " Ab " becomes "ab".
                String filterString = charSequence.toString().trim().toLowerCase();
                if (TextUtils.isEmpty(filterString)) {
                    results.values = tempList;
                    results.count = tempList.size();
                } else {
                    ArrayList<Company> filterList = new ArrayList<>();
                    for (int i = 0; i < tempList.size(); i++) {
                        // Substring match on the description when present, or on the id; e.g.
                        // query "10" matches id "C100" or description "Lab 10".
                        if ((tempList.get(i).companyDesc != null && tempList.get(i).companyDesc.toLowerCase().contains(filterString)) || tempList.get(i).companyID.toLowerCase().contains(filterString)) {
                            filterList.add(tempList.get(i));
                        }
                    }
                    results.values = filterList;
                    results.count = filterList.size();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults results) {
            try {
                // Zero matches, or an exception in performFiltering that left results empty, keep
                // the old rows and only show the toast.
                if (results.count > 0) {
                    companyArrayList = (ArrayList<Company>) results.values;
                    notifyDataSetChanged();
                } else {
                    Toast.makeText(context, context.getString(R.string.noDataAvailable), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
