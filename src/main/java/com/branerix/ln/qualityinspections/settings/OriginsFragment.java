/*
 * Origins page of the settings pager. It lists every origin from XMLParser. A tap toggles the
 * origin in or out of the host's settingsInfo.origins, the same list OriginsAdapter reads checked
 * states from. Search is turned off for this page.
 */
package com.branerix.ln.qualityinspections.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.network.XMLParser;

import java.util.ArrayList;
import java.util.Iterator;

public class OriginsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private SettingsSetupActivity settingsSetupActivity;
    private OriginsAdapter originsAdapter;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Overrides the true set by BaseFragment, so no search action appears and applyFilter is
        // never reached.
        setHasOptionsMenu(false);
    }

    private void loadList() {
        XMLParser xmlParser = XMLParser.getInstance(settingsSetupActivity);
        // A new list holding the parser's origins; the QOrigin objects themselves are shared, so
        // the isChecked values set while binding land on them.
        ArrayList<QOrigin> formattedList = new ArrayList<>(xmlParser.getOrigins());
        originsAdapter = new OriginsAdapter(formattedList, settingsSetupActivity.settingsInfo.origins);
        listView.setAdapter(originsAdapter);
        Utils.trackLogThread("Origins List " + formattedList.size());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_multi_select, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        listView = view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Utils.trackLogThread("Origins fragment placed");
        settingsSetupActivity = (SettingsSetupActivity) getActivity();
        if(settingsSetupActivity != null) {
            // Needs listView from onViewCreated, which runs before this callback; with no host
            // activity the list is never loaded.
            loadList();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            OriginsAdapter originsAdapter = (OriginsAdapter) parent.getAdapter();
            QOrigin qOriginObj = originsAdapter.getItem(position);
            // Flips the flag the adapter derived from the saved list at bind time, then mirrors it
            // there: checked adds the origin, unchecked removes it.
            if (!qOriginObj.isChecked) {
                qOriginObj.isChecked = true;
            } else {
                qOriginObj.isChecked = false;
            }
            if (qOriginObj.isChecked) {
                addToList(qOriginObj);
            } else {
                removeFromList(qOriginObj);
            }
            // Redrawing re-derives each checkbox from the updated saved list.
            originsAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addToList(QOrigin qOrigin) {
        // Adds the origin only when Utils.isOriginAlreadySaved reports it absent from the saved
        // list.
        if (!Utils.isOriginAlreadySaved(qOrigin, settingsSetupActivity.settingsInfo.origins)) {
            settingsSetupActivity.settingsInfo.origins.add(qOrigin);
        }
    }

    private void removeFromList(QOrigin qOrigin){
        Iterator<QOrigin> iterator = settingsSetupActivity.settingsInfo.origins.iterator();
        while (iterator.hasNext()) {
            QOrigin qOriginItem = iterator.next();
            // Matches by orgId ignoring case and removes only the first match.
            if(qOrigin.orgId.equalsIgnoreCase(qOriginItem.orgId)){
                iterator.remove();
                break;
            }
        }
    }

    @Override
    void applyFilter(String searchQuery) {

    }

    /**
     * String resource id used as this page's tab title.
     */
    public int getTitle(){
        return R.string.origins;
    }
}
