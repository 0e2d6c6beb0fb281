/*
 * Collects the sign-up form and hands every edit to a presenter. All text fields and both spinners
 * report changes to the presenter through notifyPresenterOfChange. The presenter replies through
 * the SignUpView callbacks: it shows or hides each field's error label, fills and enables the two
 * spinners, enables the sign-up button, shows a progress dialog and finally closes the screen with
 * a result. The presenter is created in onCreate but only started in onPostCreate, once every view
 * exists. Saved state and the pause and resume events are passed on to it.
 */
package com.evmetor.ui.sign_up;

import android.app.Activity;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evmetor.R;
import com.evmetor.sdk.AuthTokenManager;
import com.evmetor.sdk.ClientCredentials;
import com.evmetor.sdk.Evmetor;

import java.util.List;

public class SignUpActivity extends AppCompatActivity implements TextWatcher,SignUpPresenter.SignUpView{

    /**
     * Assigned in onCreate. Every lifecycle callback and every field change after that is
     * forwarded to it, so none of them may fire before onCreate has run.
     */
    private SignUpPresenter presenter;
    private final ClientCredentials clientCredentials;
    private final AuthTokenManager tokenManager;

    /**
     * Request code for callers that start this screen for a result. close reports RESULT_OK after
     * a successful sign-up and RESULT_CANCELED otherwise.
     */
    public static final int REQUEST_CODE=31232;

    private EditText firstNameEdit;
    private TextView firstNameErrorView;
    private EditText lastNameEdit;
    private TextView lastNameErrorView;
    private EditText emailEdit;
    private TextView emailErrorView;
    private EditText passwordEdit;
    private TextView passwordErrorView;
    private Spinner subjectAreasSpinner;
    private TextView subjectAreasErrorView;

    private Spinner userRolesSpinner;
    private TextView userRolesErrorView;
    private CheckBox subscribeToMarketingCheckBox;
    private Button signUpButton;

    /**
     * Android creates activities through this no-argument constructor, so it takes the credentials
     * and token manager from the Evmetor singleton. The two-argument constructor lets other
     * instances be supplied.
     */
    public SignUpActivity(){
        this(Evmetor.getInstance().getClientCredentials(),Evmetor.getInstance().getAuthTokenManager());
    }

    public SignUpActivity(ClientCredentials clientCredentials, AuthTokenManager tokenManager){
        this.clientCredentials = clientCredentials;
        this.tokenManager = tokenManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is built once the activity is attached (its loaders need that), before the
        // views exist, so it must not touch the view until run() is called. The activity is passed
        // for both of the first two arguments.
        this.presenter =new SignUpPresenterImpl(this,this,clientCredentials,tokenManager);
        setContentView(R.layout.activity_sign_up);
        // initViews looks views up in the inflated layout, so it must follow setContentView.
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the presenter write its own state into the same bundle that run receives in
        // onPostCreate after the activity is recreated.
        presenter.onSaveInstanceState(outState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate, onStart and any state restore, so by now every view
        // from initViews exists and the presenter may fill the spinners and push validation
        // results.
        presenter.run(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.onResume();
    }

    /**
     * Every text field reports edits through this activity's TextWatcher, and both spinners report
     * selections through notifyPresenterOfChange. Error labels start hidden. The spinners and the
     * sign-up button start disabled until the presenter supplies options or allows registration.
     */
    private void initViews(){
        firstNameEdit=findViewById(R.id.editFirstName);
        firstNameEdit.addTextChangedListener(this);
        firstNameErrorView=findViewById(R.id.textFirstNameError);
        firstNameErrorView.setVisibility(View.GONE);

        lastNameEdit=findViewById(R.id.editLastName);
        lastNameEdit.addTextChangedListener(this);

        lastNameErrorView=findViewById(R.id.textLastNameError);
        lastNameErrorView.setVisibility(View.GONE);

        emailEdit=findViewById(R.id.editEmail);
        emailEdit.addTextChangedListener(this);
        emailErrorView=findViewById(R.id.textEmailError);
        emailErrorView.setVisibility(View.GONE);

        passwordEdit=findViewById(R.id.editPassword);
        passwordEdit.addTextChangedListener(this);
        passwordErrorView=findViewById(R.id.textPasswordError);
        passwordErrorView.setVisibility(View.GONE);

        subjectAreasSpinner=findViewById(R.id.spinnerSubjectAreas);
        subjectAreasSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                notifyPresenterOfChange(subjectAreasSpinner);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Stays disabled until setSubjectAreasOptions installs an adapter and enables it.
        subjectAreasSpinner.setEnabled(false);
        subjectAreasErrorView=findViewById(R.id.textSubjectAreasError);
        subjectAreasErrorView.setVisibility(View.GONE);

        userRolesSpinner=findViewById(R.id.spinnerUserRoles);
        userRolesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                notifyPresenterOfChange(userRolesSpinner);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        userRolesSpinner.setEnabled(false);
        userRolesErrorView=findViewById(R.id.textUserRolesError);
        userRolesErrorView.setVisibility(View.GONE);

        signUpButton=findViewById(R.id.buttonSignUp);
        // Only setRegisterButtonEnabled changes this, so the presenter decides when the form may
        // be submitted.
        signUpButton.setEnabled(false);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onSignUpClicked();
            }
        });
        subscribeToMarketingCheckBox=findViewById(R.id.checkBoxSubscribeToMarketing);
    }

    /**
     * Replaces the spinner's adapter with the given list and enables the spinner. A non-empty
     * selectedValue is looked up with indexOf and selected. With a null or empty selectedValue the
     * spinner keeps the adapter's default position.
     */
    @Override
    public void setSubjectAreasOptions(List<String> subjectAreas,String selectedValue) {
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, subjectAreas);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        subjectAreasSpinner.setAdapter(spinnerArrayAdapter);
        subjectAreasSpinner.setEnabled(true);

        if(!TextUtils.isEmpty(selectedValue)){
            subjectAreasSpinner.setSelection(subjectAreas.indexOf(selectedValue));
        }
    }

    /**
     * Same steps as setSubjectAreasOptions, applied to the role spinner.
     */
    @Override
    public void setUserRolesOptions(List<String> userRoles, String selectedValue) {
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, userRoles);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        userRolesSpinner.setAdapter(spinnerArrayAdapter);
        userRolesSpinner.setEnabled(true);

        if(!TextUtils.isEmpty(selectedValue)){
            userRolesSpinner.setSelection(userRoles.indexOf(selectedValue));
        }
    }

    @Override
    public String getFirstName() {
        return firstNameEdit.getText().toString();
    }

    @Override
    public String getLastName() {
        return lastNameEdit.getText().toString();
    }

    @Override
    public String getEmail() {
        return emailEdit.getText().toString();
    }

    @Override
    public String getPassword() {
        return passwordEdit.getText().toString();
    }

    @Override
    public String getSubjectArea() {
        // getSelectedItem gives null when nothing is selected, for example before options arrive
        // or with an empty list. That null is returned as it is rather than turned into a string.
        Object selectedSubjectArea=subjectAreasSpinner.getSelectedItem();
        return selectedSubjectArea!=null ? selectedSubjectArea.toString() : null;
    }

    @Override
    public String getUserRoleArea() {
        Object selectedUserRole=userRolesSpinner.getSelectedItem();
        return selectedUserRole!=null ? selectedUserRole.toString() : null;
    }

    @Override
    public boolean getSubscribeToMarketingEnabled() {
        return subscribeToMarketingCheckBox.isChecked();
    }

    @Override
    public void onFirstNameValidated(ValidationResult validationResult) {
        showValidationResult(firstNameErrorView, validationResult);
    }

    @Override
    public void onLastNameValidated(ValidationResult validationResult) {
        showValidationResult(lastNameErrorView, validationResult);
    }

    @Override
    public void onEmailValidated(ValidationResult validationResult) {
        showValidationResult(emailErrorView, validationResult);
    }

    @Override
    public void onPasswordValidated(ValidationResult validationResult) {
        showValidationResult(passwordErrorView, validationResult);
    }

    @Override
    public void onSubjectAreaValidated(ValidationResult validationResult) {
        showValidationResult(subjectAreasErrorView, validationResult);
    }

    @Override
    public void onUserRoleAreaValidated(ValidationResult validationResult) {
        showValidationResult(userRolesErrorView, validationResult);
    }

    @Override
    public void setRegisterButtonEnabled(boolean enabled) {
        signUpButton.setEnabled(enabled);
    }

    /**
     * Shared by all six validation callbacks. A valid result hides the label, and an invalid one
     * shows it with the result's message. The text is only replaced when the result is invalid, so
     * a hidden label keeps its last message.
     */
    private void showValidationResult(TextView errorView,ValidationResult validationResult){
        if(validationResult.isValid){
            errorView.setVisibility(View.GONE);
        }else {
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(validationResult.message);
        }
    }

    @Override
    public void showError(String error) {
        Toast.makeText(this,error,Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showLoading() {
        // Added under FRAGMENT_TAG so that hideLoading can find this same dialog later.
        ProgressDialogFragment.newInstance()
                .show(getSupportFragmentManager(), ProgressDialogFragment.FRAGMENT_TAG);
    }

    @Override
    public void hideLoading() {
        // findFragmentByTag returns null when no dialog is showing, and then nothing is dismissed,
        // so calling this without a prior showLoading does nothing.
        ProgressDialogFragment dialogFragment=(ProgressDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(ProgressDialogFragment.FRAGMENT_TAG);
        if(dialogFragment!=null){
            dialogFragment.dismiss();
        }
    }

    @Override
    public void close(boolean signUpResult) {
        // The result is set before finishing so the caller's onActivityResult receives it.
        if(signUpResult) {
            setResult(Activity.RESULT_OK);
        }else {
            setResult(Activity.RESULT_CANCELED);
        }

        // runOnUiThread runs finish at once on the main thread and posts it otherwise, so close
        // may be called from a background callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // One watcher serves all four fields. The changed field is found by comparing the hash
        // code of each field's current text with that of s, checked in the order first name, last
        // name, email, password, and only the first match is notified.
        if(firstNameEdit.getText().hashCode()==s.hashCode()){
            notifyPresenterOfChange(firstNameEdit);
        }else if(lastNameEdit.getText().hashCode()==s.hashCode()){
            notifyPresenterOfChange(lastNameEdit);
        }else if(emailEdit.getText().hashCode()==s.hashCode()){
            notifyPresenterOfChange(emailEdit);
        }else if(passwordEdit.getText().hashCode()==s.hashCode()){
            notifyPresenterOfChange(passwordEdit);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Picks the presenter callback by view identity and always passes the view's current value
     * rather than data from the event. For the spinners it calls getSelectedItem().toString(), so
     * it relies on an item being selected whenever a selection event arrives.
     */
    private void notifyPresenterOfChange(View changedView){
        if(firstNameEdit==changedView){
            presenter.onFirstNameChanged(firstNameEdit.getText().toString());
        }else if(lastNameEdit==changedView){
            presenter.onLastNameChanged(lastNameEdit.getText().toString());
        }else if(emailEdit==changedView){
            presenter.onEmailChanged(emailEdit.getText().toString());
        }else if(passwordEdit==changedView){
            presenter.onPasswordChanged(passwordEdit.getText().toString());
        }else if(subjectAreasSpinner==changedView){
            presenter.onSubjectAreaChanged(subjectAreasSpinner.getSelectedItem().toString());
        }else if(userRolesSpinner==changedView){
            presenter.onUserRoleAreaChanged(userRolesSpinner.getSelectedItem().toString());
        }
    }
}
