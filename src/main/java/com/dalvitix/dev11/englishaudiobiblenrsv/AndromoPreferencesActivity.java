/*
 * Hosts the settings screen. onCreate places a new preferences fragment in the content container
 * and makes the toolbar an Up-enabled action bar titled from a string resource. Up finishes the
 * activity, and onStart and onStop send a screen hit and an analytics refresh.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

public class AndromoPreferencesActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.preferences_layout);
        // replace is used rather than add, so a fragment restored into pref_content after
        // recreation is swapped for a new one instead of a second one being stacked on top of it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.pref_content, new AndromoPreferencesFragment())
                .commit();

        toolbar = findViewById(R.id.toolbar);
        // If the toolbar is missing, the error is only logged, and the action bar setup below is
        // skipped whenever getSupportActionBar returns null.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("AndromoPreferencesActivity", "Could not find toolbar in layout.");
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackScreen(this, "Settings");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.refresh(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
