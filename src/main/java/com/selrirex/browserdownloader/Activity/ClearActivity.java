/*
 * Shows the preference screen from R.xml.clear_control as the activity's whole content.
 */
package com.selrirex.browserdownloader.Activity;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.selrirex.browserdownloader.R;

/**
 * Clear control: what ClearService clears when the app is left.
 */
public class ClearActivity extends BDBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing fragment, so a second one is
        // not added.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new ClearFragment()).commit();
        }
    }

    public static class ClearFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.clear_control);
        }
    }
}
