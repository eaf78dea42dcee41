/*
 * Robolectric tests of the shell screens around analytics consent and start-up: the About screen's
 * title and consent notice, the preference switch that grants or withdraws consent, and what the
 * application records when it starts. Consent is seen through AndromoApplication.applyConsent,
 * Consent.isGranted() and the "analytics_consent" default preference, so every test first sets it
 * back to withheld.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.preference.SwitchPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShellScreensTest {

    @Before
    public void noConsent() {
        // Runs before each test, since Consent.isGranted() is read statically and a grant made by
        // another test could otherwise carry over into this one.
        AndromoApplication.applyConsent(RuntimeEnvironment.getApplication(), false);
    }

    @Test
    public void aboutShowsTheAppAndTheConsentNotice() {
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        assertEquals(about.getString(R.string.about_dialog_title, about.getString(R.string.app_name)),
                about.getActionBar().getTitle().toString());
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());

        // commit() writes synchronously. A new About screen is then built instead of re-checking
        // the old one, so the notice's visibility is read from the granted value.
        PreferenceManager.getDefaultSharedPreferences(about).edit().putBoolean("analytics_consent", true).commit();
        about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());
    }

    @Test
    public void consentSwitchAppliesConsent() {
        AndromoPreferencesActivity prefs = Robolectric.buildActivity(AndromoPreferencesActivity.class).setup().get();
        Fragment fragment = prefs.getFragmentManager().findFragmentById(R.id.pref_content);
        SwitchPreference consent = (SwitchPreference) ((AndromoPreferencesFragment) fragment)
                .findPreference("analytics_consent");
        // The switch is clicked through its row in the preference ListView. The row index is found
        // by comparing adapter items with the preference object by identity; row stays -1 if no
        // item matches.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == consent) row = i;
        }

        // Each item click toggles the switch once. The asserts check that one click reaches the
        // switch, Consent and the stored preference together.
        list.performItemClick(null, row, row);
        assertTrue(consent.isChecked());
        assertTrue(Consent.isGranted());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(prefs).getBoolean("analytics_consent", false));

        list.performItemClick(null, row, row);
        assertFalse(consent.isChecked());
        assertFalse(Consent.isGranted());
    }

    @Test
    public void applicationStartCountsLaunches() {
        AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        assertEquals(app, AndromoApplication.getAppContext());
        // Robolectric creates and starts the application before the test, so exactly one launch is
        // expected in the rating preference file, and the install date must already be set to a
        // positive time.
        assertEquals(1, app.getSharedPreferences("android_rate_pref_file", 0).getInt("android_rate_launch_times", 0));
        assertTrue(app.getSharedPreferences("android_rate_pref_file", 0).getLong("android_rate_install_date", 0) > 0);
    }
}
