/*
 * Runs the HTTP/HTTPS settings screen. onCreate chooses the theme and title bar by SDK level,
 * inflates the preference XML, creates a PrefsStore and binds the listeners. Checkbox changes
 * reach onPreferenceChange, which saves Wakelock and ShowHiddenDirs through the store and shows a
 * toast. Taps on the two port entries reach onPreferenceClick, which hands the store and the
 * preference to the SettingsDialogs port editors, and those editors save the port and update the
 * summary.
 */
package com.valvolio.wps.settings;

import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.valvolio.util.CommonUtils;
import com.valvolio.wps.R;
import com.valvolio.wps.view.SettingsDialogs;

/**
 * Binds the HTTP/HTTPS preferences and listens for their changes and clicks.
 */
public class HttpSetting extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    /**
     * Replaced with a new store on every onCreate; the port dialogs get this same store to read
     * and save ports.
     */
    public static PrefsStore prefs;
    private static HttpSetting instance;

    private Preference wpsHttpPortPref;
    private Preference wpsHttpsPortPref;

    private CheckBoxPreference useHttpsPref;

    /**
     * Needs addPreferencesFromResource and prefs to be done first, because findPreference only
     * finds inflated entries and the summaries show the stored ports (8080 and 8443 by default).
     */
    private void bindPreferences() {
        useHttpsPref = (CheckBoxPreference) findPreference("UseHttps");
        useHttpsPref.setOnPreferenceChangeListener(this);
        findPreference("Wakelock").setOnPreferenceChangeListener(this);
        findPreference("ShowHiddenDirs").setOnPreferenceChangeListener(this);

        wpsHttpPortPref = findPreference("WpsHttpPort");
        wpsHttpPortPref.setSummary(prefs.getHttpPort(this));
        wpsHttpPortPref.setOnPreferenceClickListener(this);

        wpsHttpsPortPref = findPreference("WpsHttpsPort");
        wpsHttpsPortPref.setSummary(prefs.getHttpsPort(this));
        wpsHttpsPortPref.setOnPreferenceClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, which sets the list layout; window features cannot be
        // requested once content is set. The result tells whether the custom title can be
        // installed later.
        boolean isFramed = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        if(CommonUtils.getSdkVersion() < Build.VERSION_CODES.HONEYCOMB) {
            setTheme(android.R.style.Theme_Light);
            setTitle(R.string.eh);
        } else {
            setTheme(R.style.c8);
        }

        super.onCreate(savedInstanceState);

        // The custom title with its close button is installed only when the feature was granted.
        if(CommonUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB && isFramed) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.y);
            ImageView btnRight = (ImageView) findViewById(R.id.bn);
            btnRight.setVisibility(View.VISIBLE);
            btnRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        addPreferencesFromResource(R.xml.b);
        prefs = new PrefsStore(this);
        instance = this;
        bindPreferences();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        // Assumes every preference routed here holds a Boolean value. UseHttps is not saved here;
        // returning true lets the preference store the new value itself.
        Boolean checked = (Boolean) newValue;

        if (key.equals("Wakelock")) {
            prefs.setWakelock(checked);
            Toast.makeText(this, R.string.ef, Toast.LENGTH_SHORT)
                    .show();
        } else if (key.equals("ShowHiddenDirs")) {
            prefs.setShowHiddenDirs(checked);
        } else if (key.equals("UseHttps")) {
            Toast.makeText(this, R.string.ef, Toast.LENGTH_SHORT)
                    .show();
        }

        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();

        if (key.equals("WpsHttpPort")) {
            SettingsDialogs.showHttpPortDialog(this, prefs, preference);
        } else if (key.equals("WpsHttpsPort")) {
            SettingsDialogs.showHttpsPortDialog(this, prefs, preference);
        }

        return true;
    }
}
