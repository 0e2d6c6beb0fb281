/*
 * Settings screen of contact and community links. Each row click goes through onClick to a method
 * that opens a support email, the app's store listing, or a web page. Every action except the
 * support email first checks that the fragment is still attached.
 */
package com.evmetor.ui.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.util.PlatformUtils;

public class ContactFragment extends Fragment implements View.OnClickListener {

    public static Fragment createInstance() {
        return new ContactFragment();
    }

    @Override
    public void onAttach(Context context) {
        // Only forwards to the superclass; nothing is stored on attach.
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact, container, false);

        view.findViewById(R.id.contactSupportView).setOnClickListener(this);
        view.findViewById(R.id.requestFeatureView).setOnClickListener(this);
        view.findViewById(R.id.rateUsView).setOnClickListener(this);
        view.findViewById(R.id.gettingStartedGuideView).setOnClickListener(this);
        view.findViewById(R.id.followUsOnTwitter).setOnClickListener(this);
        view.findViewById(R.id.followUsOnFacebook).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contactSupportView:
                sendSupportEmail();
                break;
            case R.id.requestFeatureView:
                requestFeature();
                break;
            case R.id.rateUsView:
                rateApp();
                break;
            case R.id.gettingStartedGuideView:
                openGettingStartedGuide();
                break;
            case R.id.followUsOnFacebook:
                followOnFacebook();
                break;
            case R.id.followUsOnTwitter:
                followOnTwitter();
                break;
        }
    }

    private void sendSupportEmail() {
        EvmetorApplication.getEventsLogger().logContactSupport();

        // The diagnostic details go into the email body after a leading newline. The subject is
        // the subject string followed by the app version.
        String diagnosticInformationDetails = "\n" + PlatformUtils.getDiagonsticInformationDetails(getActivity());
        PlatformUtils.startActivityForEmail(
                getActivity(),
                getString(R.string.support_email),
                getString(R.string.support_email_subject) + PlatformUtils.getAppVersion(getActivity()),
                diagnosticInformationDetails);
    }

    private void requestFeature() {
        if (isAdded()) {
            // getActivity is null once the fragment is detached, so the URL is opened only while
            // the fragment is added.
            PlatformUtils.openUrl("http://feedback.company.example/forums/4941-general/category/54338-mobile", getActivity());
        }
    }

    private void rateApp() {
        if (isAdded()) {
            try {
                // The market scheme asks a store app to show this package's listing. If no app can
                // handle it, ActivityNotFoundException is caught and a short generic error toast
                // is shown.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + getActivity().getApplicationContext().getPackageName())));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void openGettingStartedGuide() {
        if (isAdded()) {
            // Opened in the same attached-only way as the feature request link.
            PlatformUtils.openUrl("http://community.company.example/guides/android", getActivity());
        }
    }

    private void followOnTwitter() {
        if (isAdded()) {
            // Opened in the same attached-only way as the feature request link.
            PlatformUtils.openUrl("https://twitter.com/example_company", getActivity());
        }
    }

    private void followOnFacebook() {
        if (isAdded()) {
            // Opened in the same attached-only way as the feature request link.
            PlatformUtils.openUrl("https://www.facebook.com/examplecompany", getActivity());
        }
    }

}
