/*
 * Shows the support settings screen: it inflates its layout, registers itself as the click
 * listener for four views, and routes each click by view id to one action. Two actions open fixed
 * web pages through PlatformUtils.openUrl, one hands feedback to the hosting activity, and one
 * opens the app's market details page.
 */
package com.evmetor.ui.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evmetor.R;
import com.evmetor.ui.EvmetorFragment;
import com.evmetor.util.PlatformUtils;

public class SupportFragment extends EvmetorFragment implements View.OnClickListener {

    /**
     * Returns a new fragment with no arguments bundle set.
     */
    public static Fragment createInstance() {
        return new SupportFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings_support, container, false);
        
        // Each of these four views must exist in fragment_settings_support, because a null result
        // from findViewById would throw here before the view is returned.
        v.findViewById(R.id.threedots).setOnClickListener(this);
        v.findViewById(R.id.options_support_forums).setOnClickListener(this);
        v.findViewById(R.id.options_support_rate_us).setOnClickListener(this);
        v.findViewById(R.id.options_support_user_guides).setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        // Ids not listed here fall through the switch and do nothing.
        switch (v.getId()) {
            case R.id.threedots:
                sendFeedback();
                break;
            case R.id.options_support_forums:
                openFeedbackForum();
                break;
            case R.id.options_support_rate_us:
                openMarketPage();
                break;
            case R.id.options_support_user_guides:
                openCommunityGuide();
                break;
        }
    }

    private void sendFeedback() {
        activity.onUserFeedbackOptionItemSelected();
    }

    private void openFeedbackForum() {
        PlatformUtils.openUrl("http://feedback.example/forums/4941-general/category/54338-mobile", activity);
    }

    private void openMarketPage() {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getApplicationContext().getPackageName()));
        try {
            startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            // No app on this device handles the market link.
        }
    }

    private void openCommunityGuide() {
        PlatformUtils.openUrl("http://community.example/guides/android", activity);
    }
}
