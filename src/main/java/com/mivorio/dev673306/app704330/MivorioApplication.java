/*
 * Sets up process-wide state. MultiDex is installed as soon as the base context is attached.
 * onCreate stores Resources and the application Context in static fields, then forces AdAdapter,
 * ImageLoader and UilUtils to initialize.
 */
package com.mivorio.dev673306.app704330;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.a.a;

public class MivorioApplication extends AirBopApplication {
	static Context appContext;
	private static Resources appResources;
	private a squareAdapter;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		android.support.multidex.MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		squareAdapter = a.a;
		
		appResources = getResources();
		appContext = getApplicationContext();
		
		// Touch the singletons so they are created at startup.
		AdAdapter loader = AdAdapter.Holder.instance;
		
		ImageLoader.initialize();
		
		UilUtils uuil = UilUtils.Holder.instance;
	}
}
