package com.TelneTia;

/**
 * Base of the dashboard screens; it adds nothing to AndromoActivity.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
