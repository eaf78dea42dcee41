/*
 * Builds the About screen. onCreate inflates the layout, makes the toolbar the action bar, fills
 * each optional text view from formatted string resources and switches sections on or off,
 * skipping any view the layout lacks. onStart and onStop bracket each visible period with a screen
 * hit and an analytics refresh.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_layout);

        toolbar = findViewById(R.id.toolbar);
        // Without a toolbar this only logs, and getSupportActionBar may then return null, which is
        // why the action bar setup below is guarded.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The title resource is a format string, and the app name is substituted into it.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView appVersionText = findViewById(R.id.app_version);
        if (appVersionText != null) {
            appVersionText.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppVersion.getVersionName(this))));
        }

        TextView developerText = findViewById(R.id.app_developer);
        if (developerText != null) {
            // Without a LinkMovementMethod, the anchor in the HTML below would be drawn as a link,
            // but taps on it would not open it.
            developerText.setMovementMethod(LinkMovementMethod.getInstance());
            developerText.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by,
                    "<b><a href=\"http://www.appmaker.example\">Sample Studio</a></b>")));
            developerText.setVisibility(View.VISIBLE);
        }

        TextView buildVersionText = findViewById(R.id.build_version);
        if (buildVersionText != null) {
            buildVersionText.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));
        }

        TextView copyrightText = findViewById(R.id.copyright);
        if (copyrightText != null) {
            copyrightText.setText(getString(R.string.about_dialog_copyright, "2019"));
        }

        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            // The notice is shown when either consent check passes, and it is removed from layout
            // only when both checks fail.
            int visibility = (Analytics.hasConsent(this) || Consent.isGranted() ? View.VISIBLE : View.GONE);
            analyticsNotice.setVisibility(visibility);
        }

        // The separator is shown, while the section, the logo and the banner are set to GONE. The
        // same local variable is reused for the section view.
        View aboutAndromo = findViewById(R.id.about_separator);
        if (aboutAndromo != null) {
            aboutAndromo.setVisibility(View.VISIBLE);
        }

        aboutAndromo = findViewById(R.id.about_andromo);
        if (aboutAndromo != null) {
            aboutAndromo.setVisibility(View.GONE);
        }

        View logo = findViewById(R.id.andromo_logo);
        if (logo != null) {
            logo.setVisibility(View.GONE);
        }

        View banner = findViewById(R.id.andromo_banner);
        if (banner != null) {
            banner.setVisibility(View.GONE);
        }

        TextView customText = findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setText(Html.fromHtml(getString(R.string.about_dialog_custom_text)));
            final String failedMessage = getString(R.string.failed_to_open_url);
            // Links in the custom text are handled by the movement method from UrlClickHandler,
            // not by LinkMovementMethod. That handler is built with the localized failed-to-open
            // message.
            customText.setMovementMethod(UrlClickHandler.init().forUrl(failedMessage));
            customText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Up finishes this screen, and the item is still passed to the superclass afterwards.
            case android.R.id.home:
                finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackScreen(this, "About App");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.refresh(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen name is built here but not used.
        new StringBuilder("About ").append(getString(R.string.app_name));
    }
}
