/*
 * Preference fragment whose final onCreatePreferences is empty, so it adds no preferences.
 */
package com.TelneTia;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

@SuppressWarnings("unused")
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }
}
