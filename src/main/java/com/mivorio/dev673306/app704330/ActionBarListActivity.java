/*
 * Abstract MivorioActivity that leaves onItemClick for list clicks to subclasses.
 */
package com.mivorio.dev673306.app704330;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
}
