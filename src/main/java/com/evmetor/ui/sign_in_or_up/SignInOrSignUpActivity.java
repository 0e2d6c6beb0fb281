/*
 * Gate screen that offers sign in or sign up. Neither flow starts without a connected network.
 * Sign in is handed to the Evmetor SDK, and sign up starts SignUpActivity for a result. Either
 * result is passed back to the caller, with the flow's request code in the "source" extra. The
 * screen closes only on success, and back sends the whole task to the background.
 */
package com.evmetor.ui.sign_in_or_up;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.evmetor.R;
import com.evmetor.sdk.Evmetor;
import com.evmetor.ui.sign_up.SignUpActivity;

public class SignInOrSignUpActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * Request code for callers that start this activity for a result.
     */
    public static final int REQUEST_CODE = 31230;

    /**
     * Extra key carrying the finished flow's request code, either Evmetor.SIGN_IN_REQUEST_CODE or
     * SignUpActivity.REQUEST_CODE, so the caller can tell sign in from sign up.
     */
    public static final String SOURCE_REQUEST_CODE = "source";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_in_or_up);
        findViewById(R.id.signinButton).setOnClickListener(this);
        findViewById(R.id.signupButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Checked on every click, before either flow starts; offline, a toast appears and nothing
        // else happens.
        if (!isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.error_no_connection, Toast.LENGTH_SHORT).show();
            return;
        }

        int id = v.getId();
        if (id == R.id.signinButton) {
            Evmetor.getInstance().signIn(this);
        } else if (id == R.id.signupButton) {
            Intent i = new Intent(this, SignUpActivity.class);
            // The code must match the case in onActivityResult. The SDK's sign-in code is not
            // started here but is handled the same way.
            startActivityForResult(i, SignUpActivity.REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code are ignored.
        switch (requestCode) {
            case Evmetor.SIGN_IN_REQUEST_CODE:
            case SignUpActivity.REQUEST_CODE:
                setResultAndFinish(resultCode, requestCode);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back neither finishes this activity nor sets a result; the task goes to the background
        // and this screen stays on top.
        moveTaskToBack(true);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void setResultAndFinish(int result, int source) {
        Intent intent = new Intent();
        intent.putExtra(SOURCE_REQUEST_CODE, source);

        setResult(result, intent);
        // A failed or cancelled result is still set, but the screen stays open for another try. A
        // later call replaces that result.
        if (result == RESULT_OK) {
            finish();
        }
    }


    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // True only when an active network exists and reports both available and connected. With
        // no active network the result is false.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isAvailable() &&
                activeNetwork.isConnected();
        return isConnected;
    }
}
