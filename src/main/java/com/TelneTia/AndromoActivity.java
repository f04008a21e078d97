package com.TelneTia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the subclass sets its layout, this class sets up the action bar,
 * tints the subclass's views once they exist and adds About to the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * A feature switch that is worked out once and then kept.
     */
    static class FeatureState {
        boolean resolved;
        boolean enabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    /**
     * Runs after the subclass's onCreate, so the views it made are there to be tinted.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Context barContext = ThemeUtils.getThemedContext(this,
            ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme));
        applyThemeColors(ThemeUtils.getPrimaryColor(this),
            ThemeUtils.resolveColor(barContext, android.R.attr.textColorPrimary));
    }

    protected abstract void setContentLayout();

    protected void applyThemeColors(int primaryColor, int textColor) {
    }

    protected boolean isAdsEnabled() {
        return false;
    }

    public String[] getActivityClasses() {
        return new String[0];
    }

    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        menu.add(Menu.NONE, R.id.about, Menu.CATEGORY_SECONDARY, R.string.about);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
