package com.branerix.ln.qualityinspections.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of fragment_list_multi_select (warehouses, work centers, sites). It fills its page and
 * scrolls as a plain ListView; the fragments only set its adapter, listener and visibility.
 */
public class SettingsListView extends ListView {

    public SettingsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
