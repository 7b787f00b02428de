package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Stand-in for the support preference fragment on the platform's PreferenceFragment: the
 * obfuscated hook a() is where a subclass loads its preferences, called from onCreate.
 */
public abstract class PreferenceFragmentCompat extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		a();
	}

	public abstract void a();
}
