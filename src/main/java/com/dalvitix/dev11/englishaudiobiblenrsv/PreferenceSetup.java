/*
 * Loads the preference screen from R.xml.preferences into the given fragment and attaches a change
 * listener that passes each new consent value to AndromoApplication.applyConsent before the value
 * is stored.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Builds the preferences screen: the analytics consent switch, applied as soon as it changes.
 */
public final class PreferenceSetup {

    static final String KEY_ANALYTICS_CONSENT = "analytics_consent";

    private PreferenceSetup() {
    }

    public static void setup(final PreferenceFragmentCompat fragment) {
        fragment.addPreferencesFromResource(R.xml.preferences);
        Preference consent = fragment.findPreference(KEY_ANALYTICS_CONSENT);
        // A preference layout without this key gets no listener, and the screen still loads.
        if (consent != null) {
            consent.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The cast needs the preference to hold a Boolean; returning true lets the
                    // change be saved.
                    AndromoApplication.applyConsent(fragment.getActivity(), (Boolean) newValue);
                    return true;
                }
            });
        }
    }
}
