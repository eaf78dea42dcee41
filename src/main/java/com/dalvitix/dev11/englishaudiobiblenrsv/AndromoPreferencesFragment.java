/*
 * Fills this preference screen by passing the fragment to PreferenceSetup when the preference
 * library requests its preferences.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceSetup.setup(this);
    }
}
