/*
 * Abstract DashboardActivity base whose subclasses must also handle list item clicks.
 */
package com.TelneTia;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity 
    extends DashboardActivity 
    implements AdapterView.OnItemClickListener {
}
