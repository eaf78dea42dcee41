package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * All preference setup is delegated to PreferenceSetup.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void a() {
        PreferenceSetup.setup(this);
    }
}
