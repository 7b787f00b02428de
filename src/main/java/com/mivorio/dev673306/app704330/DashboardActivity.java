package com.mivorio.dev673306.app704330;

/**
 * Base of the dashboard screens.
 */
public abstract class DashboardActivity extends MivorioActivity {
}
