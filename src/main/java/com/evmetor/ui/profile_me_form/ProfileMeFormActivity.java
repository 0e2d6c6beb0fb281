/*
 * Hosts the profile edit form. It sets up the toolbar with an up arrow and places the form
 * fragment in the left container on first creation. It then acts as the presenter's listener,
 * closing itself whether the edits were saved or discarded.
 */
package com.evmetor.ui.profile_me_form;

import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evmetor.R;

public class ProfileMeFormActivity extends AppCompatActivity implements ProfileMeFormPresenter.ProfileMeFormListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_single);

        setSupportActionBar((Toolbar) findViewById(R.id.toolBar));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only on a fresh start, because after recreation the fragment manager restores the
        // existing fragment, and replacing it again would discard that restored instance and its
        // state.
        if (savedInstanceState == null) {
            addProfileFormFragment();
        }
    }

    private void addProfileFormFragment() {
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.replace(R.id.fragment_container_left,
                ProfileMeFormFragment.newInstance(),
                ProfileMeFormFragment.FRAGMENT_TAG);

        ft.commitAllowingStateLoss();
    }

    @Override
    public void onProfileEdited() {
        finish();
    }

    @Override
    public void onProfileNotEdited() {
        finish();
    }
}
