/*
 * A PreferenceFragmentCompat whose override of a() has an empty body.
 */
package com.mivorio.dev673306.app704330;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
	@Override
	public final void a() {
	}
}
