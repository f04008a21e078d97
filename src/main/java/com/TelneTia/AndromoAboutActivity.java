package com.TelneTia;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // This must come before getSupportActionBar below so that call returns the
            // toolbar-backed bar; without a toolbar the bar comes from the window's theme and may
            // be null.
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            // Home is enabled and drawn as an up arrow with the app icon hidden; a tap on it
            // arrives in onOptionsItemSelected as android.R.id.home.
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView appVersion = (TextView) findViewById(R.id.app_version);
        // Html.fromHtml turns any markup in the formatted about_dialog_app_version string into
        // styled text; the version value comes from AppUtils.getVersionName.
        if (appVersion != null) { appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppUtils.getVersionName(this)))); }

        TextView appDeveloper = (TextView) findViewById(R.id.app_developer);
        if (appDeveloper != null) {
            // The developer name is wrapped in bold tags before formatting, so Html.fromHtml
            // renders it bold; the view is then made visible.
            appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>" + "Sample Studio" + "</b>")));
            appDeveloper.setVisibility(View.VISIBLE);
        }

        TextView buildVersion = (TextView) findViewById(R.id.build_version);
        // Unlike the two lines above, this string is set as plain text, so any tags in it would
        // show literally.
        if (buildVersion != null) { buildVersion.setText(getString(R.string.about_dialog_build_version, "5.0.8" + "/" + "428")); }

        TextView copyright = (TextView) findViewById(R.id.copyright);
        if (copyright != null) { copyright.setText(getString(R.string.about_dialog_copyright, "2017")); }

        // The analytics notice, the branding views and the custom text are hidden and only the
        // separator is shown, whatever the layout itself sets.
        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            analyticsNotice.setVisibility(View.GONE);
        }

        View aboutSeparator = findViewById(R.id.about_separator);
        if (aboutSeparator != null) {
            aboutSeparator.setVisibility(View.VISIBLE);
        }

        View aboutAndromo = findViewById(R.id.about_andromo);
        if (aboutAndromo != null) {
            aboutAndromo.setVisibility(View.GONE);
        }

        View andromoLogo = findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }

        View andromoBanner = findViewById(R.id.andromo_banner);
        if (andromoBanner != null) {
            andromoBanner.setVisibility(View.GONE);
        }

        TextView customAuthor = (TextView) findViewById(R.id.custom_text);
        if (customAuthor != null) {
            customAuthor.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // finish() closes the screen on up; super is still called and its result is returned.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
