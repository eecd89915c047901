package com.example.kostas.lanleza;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.Locale;

import definitions.LanguageHandler;

/**
 * Hosts the login screen (LogInFragment).
 */
public class LogInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the saved language, as at the splash: the language flag saves a new one and restarts this screen
        Locale locale = new Locale(LanguageHandler.changeAppLanguage(savedInstanceState, getApplicationContext()));
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        setContentView(R.layout.activity_log_in);
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.log_in_container, new LogInFragment(), "log_in_fragment")
                    .commit();
        }
    }
}
