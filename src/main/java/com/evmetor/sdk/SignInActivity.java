/*
 * Shows the sign-in form and exchanges the entered email and password for tokens on a background
 * AsyncTask, using the token manager and client credentials from Evmetor.getInstance(). The
 * outcome comes back on the main thread. Success ends the activity with RESULT_OK for
 * Evmetor.onActivityResult to check, and any error keeps the form open with a message.
 * Evmetor.initialize() must have run first, or getInstance() throws when the button is pressed.
 */
package com.evmetor.sdk;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evmetor.sdk.exceptions.EvmetorException;
import com.evmetor.sdk.exceptions.HttpResponseException;
import com.evmetor.sdk.request.endpoint.OAuthTokenEndpoint;

/**
 * The SDK's sign-in screen: email and password, sent with the password grant. On success the
 * tokens are saved and the screen finishes with RESULT_OK; a refused password is shown on the
 * screen; dismissing it gives RESULT_CANCELED.
 */
public class SignInActivity extends Activity {

    private EditText emailView;
    private EditText passwordView;
    private TextView errorView;
    private Button signInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate() so the theme applies when the window is built.
        setTheme(R.style.EvmetorSDKTheme);
        super.onCreate(savedInstanceState);
        setTitle(R.string.signin_dialog_title);
        setContentView(R.layout.activity_sign_in);
        emailView = findViewById(com.evmetor.R.id.signInEmail);
        passwordView = findViewById(com.evmetor.R.id.signInPassword);
        errorView = findViewById(com.evmetor.R.id.signInError);
        signInButton = findViewById(com.evmetor.R.id.signInButton);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email is trimmed of surrounding spaces; the password is sent exactly as
                // typed.
                signIn(emailView.getText().toString().trim(), passwordView.getText().toString());
            }
        });
        findViewById(R.id.dismissButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void signIn(final String email, final String password) {
        // Disabled until onPostExecute, so a second tap can't start a second request meanwhile.
        signInButton.setEnabled(false);
        errorView.setText(null);
        // Fetched on the main thread and captured by the task.
        final Evmetor evmetor = Evmetor.getInstance();
        new AsyncTask<Void, Void, EvmetorException>() {
            @Override
            protected EvmetorException doInBackground(Void... params) {
                try {
                    new OAuthTokenEndpoint.AccessTokenWithPasswordRequest(evmetor.getAuthTokenManager(),
                            evmetor.getClientCredentials(), email, password).run();
                    return null;
                } catch (EvmetorException e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(EvmetorException error) {
                // Re-enabled whatever the outcome, so after a refused password the user can try
                // again.
                signInButton.setEnabled(true);
                if (error == null) {
                    setResult(RESULT_OK);
                    finish();
                } else if (error instanceof HttpResponseException
                        && (((HttpResponseException) error).httpReturnCode == 400 || ((HttpResponseException) error).httpReturnCode == 401)) {
                    // Status 400 and 401 count as refused credentials and get the fixed text; any
                    // other failure shows its own message, such as "HTTP 500 from " followed by
                    // the URL and body.
                    errorView.setText(com.evmetor.R.string.sdk_sign_in_refused);
                } else {
                    errorView.setText(error.getMessage());
                }
            }
        }.execute();
    }
}
