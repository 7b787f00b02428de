package com.mivorio.dev673306.app704330;

import android.app.Application;

/**
 * Stand-in for the AirBop push-service application base: a plain Application that registers for
 * no push messages.
 */
public class AirBopApplication extends Application {
}
