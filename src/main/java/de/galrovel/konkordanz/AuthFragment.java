/*
 * Shows a login form that switches between signing in and signing out according to the state held
 * by AuthDataManager, plus a button that opens a shop web page. onCreateView wires the views and
 * calls initUiElements, which fills the fields and button label from the current state. The same
 * button then runs login, which either logs out or hands the entered credentials to the manager
 * together with this fragment. The public notification methods show result dialogs, and the two
 * success variants first re-run initUiElements so the form matches the new state.
 */
package de.galrovel.konkordanz;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.galrovel.konkordanz.commons.AuthDataManager;
import de.galrovel.konkordanz.puku.PukuBasicUtils;

public class AuthFragment extends Fragment {
    private InputMethodManager inputMethodManager;
    private AuthDataManager mAuthDataManager;

    private TextView mLabelFirstInfo;
    private EditText mEditTextUsername;
    private EditText mEditTextPassword;
    private Button mButtonLogin;
    private TextView mLabelSecondInfo;
    private Button mButtonLinkShop;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Initialize the input method manager
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Login state is never cached in this fragment; every check below asks the manager again.
        mAuthDataManager = AuthDataManager.getInstance(getActivity());

        View rootView = inflater.inflate(R.layout.fragment_auth, container, false);

        // mLabelFirstInfo
        mLabelFirstInfo = (TextView) rootView.findViewById(R.id.labelFirstInfo);

        // mEditTextUsername and mEditTextPassword
        mEditTextUsername = (EditText) rootView.findViewById(R.id.editTextUsername);
        mEditTextPassword = (EditText) rootView.findViewById(R.id.editTextPassword);

        // mButtonLogin
        mButtonLogin = (Button) rootView.findViewById(R.id.buttonLogin);
        mButtonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        // mLabelSecondInfo
        mLabelSecondInfo = (TextView) rootView.findViewById(R.id.labelSecondInfo);

        // mButtonLinkShop
        mButtonLinkShop = (Button) rootView.findViewById(R.id.buttonLinkShop);
        mButtonLinkShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToShop();
            }
        });

        // This must run after every view lookup above, because it writes into both edit texts, the
        // button and both labels.
        initUiElements();

        return rootView;
    }

    /**
     * When logged in, the form is pre-filled with the stored username and password and the button
     * reads as a logout; otherwise both fields are cleared and it reads as a login. Both info
     * labels are set from the manager in either case.
     */
    private void initUiElements() {
        if (mAuthDataManager.isLoggedIn(getActivity())) {
            mEditTextUsername.setText(mAuthDataManager.loggedInUsername(getActivity()));
            mEditTextPassword.setText(mAuthDataManager.loggedInPassword(getActivity()));
            mButtonLogin.setText("Abmelden");
        } else {
            mEditTextUsername.setText("");
            mEditTextPassword.setText("");
            mButtonLogin.setText("Anmelden");
        }
        mLabelFirstInfo.setText(mAuthDataManager.authViewFirstInfo(getActivity()));
        mLabelSecondInfo.setText(mAuthDataManager.authViewSecondInfo(getActivity()));
    }

    public void closeKeyboard() {
        // hideSoftInputFromWindow needs a window token, which is taken from the focused view; with
        // nothing focused there is no view to take it from.
        if (getActivity().getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void login() {
        // Close keyboard
        closeKeyboard();

        // The one button serves as both login and logout, so the stored state decides the action,
        // not the button text.
        if (mAuthDataManager.isLoggedIn(getActivity())) {
            // Logout
            mAuthDataManager.logout(getActivity(), this);
        } else {
            // Login
            String entryUsername = mEditTextUsername.getText().toString();
            String entryPassword = mEditTextPassword.getText().toString();

            // Both fields must be non-empty. Whitespace counts as content, so a single space
            // passes this check and is sent unchanged.
            if (entryUsername.length() > 0 && entryPassword.length() > 0) {
                // Start the authentication
                mAuthDataManager.login(getActivity(), this, entryUsername, entryPassword);
            } else {
                PukuBasicUtils.showSimpleDialog(getActivity(), "Anmeldedaten fehlen", "Der Benutzername und das Passwort müssen eingetragen werden.");
            }
        }
    }

    /**
     * Refreshes the form first so the fields and button show the logged-in state, then names the
     * account, as read back from the manager, in the dialog.
     */
    public void notificationAuthLoginSuccessful() {
        initUiElements();
        String message = "Sie haben sich erfolgreich mit Ihrem Benutzerkonto " + mAuthDataManager.loggedInUsername(getActivity()) + " angemeldet.";
        PukuBasicUtils.showSimpleDialog(getActivity(), "Login erfolgreich", message);
    }

    public void notificationAuthLoginGeneralError() {
        PukuBasicUtils.showSimpleDialog(getActivity(), "Keine Verbindung", "Leider kann momentan keine Verbindung aufgebaut werden. Evtl. besteht schlechter Empfang oder der Server ist nicht erreichbar. Bitte probieren Sie es später noch einmal.");    }

    public void notificationAuthLoginUserUnknown() {
        PukuBasicUtils.showSimpleDialog(getActivity(), "Anmeldedaten falsch", "Der Benutzername oder das Passwort ist falsch. Bitte überprüfen Sie Ihre Anmeldedaten.");
    }

    /**
     * initUiElements takes its else branch, clearing both fields and restoring the login label,
     * only if the manager now reports no login.
     */
    public void notificationAuthLogoutSuccessful() {
        initUiElements();
        PukuBasicUtils.showSimpleDialog(getActivity(), "Logout erfolgreich", "Sie haben sich erfolgreich abgemeldet. Sie können sich jederzeit wieder anmelden.");
    }

    /**
     * Passes a view intent for the shop address to startActivity, which opens whichever app
     * handles web links.
     */
    private void jumpToShop() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/Bibliothek/Konkordanz.html"));
        startActivity(intent);
    }
}
