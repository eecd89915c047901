/*
 * Runs a login screen whose storage, views, device identity and login action come from subclass
 * hooks. On each start, handleLoginView clears saved credentials when more than one set is stored.
 * It then hides the username field or pre-fills and locks it, fills the password, and reads the
 * sendInit flag from preferences. fillPassword raises needToHideKeyboard, which onStart reads and
 * then clears. performLogin later gathers the remember checkbox, user, password and that sendInit
 * value, and hands them to login.
 */
package driver.fragments;

import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import misc.MiscUtils;
import misc.PreferencesUtils;

public abstract class LogInBaseFragment extends Fragment {


    /**
     * Set only by fillPassword when a saved password was filled in; onStart consumes it and resets
     * it, so a hide request applies to a single start.
     */
    protected boolean needToHideKeyboard;

    @Override
    public final void onStart() {
        super.onStart();
        // Must run before the flag check, because this is the call that can set needToHideKeyboard
        // through fillPassword.
        handleLoginView();
        if (needToHideKeyboard)
            MiscUtils.hideKeyboard(getActivity());

        needToHideKeyboard = false;

    }

    protected final void handleLoginView() {

        if (deviceCredentialsCount() > 1) { /* more than one set of credentials is stored on the
                                device, so clear the saved username and password */
            saveUsername("");
            savePassword("");
        }
        EditText username = usernameEditText();
        final EditText edit = passwordEditText();


        // In this mode performLogin uses the device ID as the user, so the username field is
        // removed from layout and the password field accepts only digits, shown masked.
        if (isLoginWithoutUsername()) {

            username.setVisibility(View.GONE);
            fillPassword();
            edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);


        } else {
            username.setVisibility(View.VISIBLE);
            String myDeviceID = currentDeviceID();
            String savedUsername = readSavedUsername("");
            // Passing myDeviceID as the default means a missing saved device ID reads back as the
            // current one, so the equality check below then passes.
            String savedDeviceID = readSavedDeviceID(myDeviceID);
            /*
             * a saved username is only prefilled (and locked until long-clicked) when it
             * was saved on this same device
             */
            if (savedUsername != null && savedUsername.length() > 0 && myDeviceID.equals(savedDeviceID)) {
                // The field is faded and given TYPE_NULL so it cannot be typed into. A long click
                // restores text input and full opacity, then removes its own listener so this
                // happens once. Returning false leaves the long click unconsumed.
                username.setAlpha(0.25f);
                username.setText(savedUsername);
                username.setInputType(InputType.TYPE_NULL);
                username.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        username.setInputType(InputType.TYPE_CLASS_TEXT);
                        username.setAlpha(1.0f);
                        username.setOnLongClickListener(null);
                        return false;
                    }
                });

                // In username mode the password is filled only when a username was pre-filled
                // here.
                fillPassword();
            }
        }
        // Read from the SEND_INIT_CLASS preferences under key SEND_INIT, defaulting to false.
        // performLogin forwards whatever value was last read here.
        sendInit = (Boolean) PreferencesUtils.get(getActivity(), SEND_INIT_CLASS, SEND_INIT, false);
    }


    /**
     * A null or empty saved password focuses the password field and unchecks remember. Otherwise
     * it fills the field, checks remember and requests the keyboard hide.
     */
    protected final void fillPassword() {
        EditText edit = passwordEditText();
        CheckBox rememberPass = rememberPasswordCheckBox();

        String password = readSavedPassword("");
        if (password != null && password.length() > 0) {
            edit.setText(password);
            rememberPass.setChecked(true);

            needToHideKeyboard = true;
        } else {
            edit.requestFocus();
            rememberPass.setChecked(false);
        }

    }


    /**
     * arr is not inspected here; it is passed through unchanged to login.
     */
    protected final <T> void performLogin(T[] arr) {
        CheckBox rememberPass = rememberPasswordCheckBox();
        boolean checked = rememberPass.isChecked();

        String user;
        String pass = passwordEditText().getEditableText().toString();

        if (isLoginWithoutUsername()) {
            // No username is typed in this mode, so the device ID is sent as the user.
            user = currentDeviceID();
        } else {
            EditText username = usernameEditText();
            user = username.getEditableText().toString();
        }

        login(checked, user, pass, arr, sendInit);

    }

    protected abstract String readSavedPassword(String defValue);

    protected abstract String readSavedUsername(String defValue);

    protected abstract String readSavedDeviceID(String defValue);

    protected abstract void saveUsername(String username);

    protected abstract void savePassword(String password);


    protected abstract CheckBox rememberPasswordCheckBox();

    protected abstract EditText passwordEditText();

    protected abstract EditText usernameEditText();

    protected abstract boolean isLoginWithoutUsername();

    /**
     * Any value above 1 makes handleLoginView clear the saved username and password on every
     * start.
     */
    protected abstract int deviceCredentialsCount();

    protected abstract String currentDeviceID();

    protected abstract <T> void login(boolean checked, String user, String pass, T[] arr, boolean sendInit);

    protected boolean sendInit;

    /**
     * Key of the sendInit flag inside the preferences named by SEND_INIT_CLASS.
     */
    public static final String SEND_INIT = "si";
    public static final String SEND_INIT_CLASS = "sendInit";
}
