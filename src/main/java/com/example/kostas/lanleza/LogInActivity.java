package com.example.kostas.lanleza;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts the login screen (LogInFragment).
 */
public class LogInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
