/*
 * Abstract AndromoActivity base whose subclasses must also handle list item clicks.
 */
package com.TelneTia;

import android.widget.AdapterView;

public abstract class ActionBarListActivity 
    extends AndromoActivity 
    implements AdapterView.OnItemClickListener {
}
