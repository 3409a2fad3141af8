/*
 * Lists origins with a checkbox per row. Each time a row is bound, its checked state is taken from
 * the shared list of saved origins given as checkedList. Binding also writes that state back into
 * the origin's isChecked. OriginsFragment reads that flag on a tap to decide whether to add or
 * remove the origin.
 */
package com.branerix.ln.qualityinspections.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.helper.Utils;

import java.util.ArrayList;

public class OriginsAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<QOrigin> qOriginArrayList;
    /**
     * This is the caller's saved-origin list itself, so additions and removals made elsewhere show
     * up on the next bind.
     */
    private ArrayList<QOrigin> checkedList;

    OriginsAdapter(ArrayList<QOrigin> qOriginArrayList, ArrayList<QOrigin> checkedList) {
        this.qOriginArrayList = qOriginArrayList;
        this.checkedList = checkedList;
    }
    @Override
    public int getCount() {
        return qOriginArrayList.size();
    }

    @Override
    public QOrigin getItem(int position) {
        return qOriginArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The context comes from the first parent seen, since the constructor takes none; it is
        // needed for the text color.
        if(context == null) {
            context = parent.getContext();
        }
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.layout_adapter_origins, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.updateData(getItem(position));
        return convertView;
    }

    private class ViewHolder {
        TextView descText;
        CheckBox cbSite;

        private ViewHolder(View view) {
            descText = view.findViewById(R.id.adapter_site_desc);
            cbSite = view.findViewById(R.id.cb_site);
        }

        private void updateData(QOrigin qOrigin) {
            descText.setText(qOrigin.orgDesc);
            descText.setTextColor(ContextCompat.getColor(context, R.color.listItemTitle));
            // The flag is recomputed from checkedList on every bind, so a stale isChecked is
            // overwritten before the checkbox is drawn.
            qOrigin.isChecked = Utils.isOriginAlreadySaved(qOrigin, checkedList);
            cbSite.setChecked(qOrigin.isChecked);
        }
    }
}
