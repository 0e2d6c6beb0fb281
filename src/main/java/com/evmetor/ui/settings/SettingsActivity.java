/*
 * Settings screen that places the settings tabs fragment in a single container and treats the
 * toolbar's home button as back.
 */
package com.evmetor.ui.settings;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evmetor.R;
import com.evmetor.ui.BaseActivity;

public class SettingsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_single);
        setSupportActionBar((Toolbar)findViewById(R.id.toolBar));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A recreated activity keeps its restored fragment instead of having it replaced.
        if (savedInstanceState == null) {
            showSettingsTabs();
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * With no arguments, no animation is set; with any, four resource ids are read, for enter,
     * exit, pop enter and pop exit. commitAllowingStateLoss lets this run after the state is
     * saved, but a change made then can be lost on restore.
     */
    public final void showSettingsTabs(int ... animations) {
        Fragment fragment = SettingsTabsFragment.createInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animations.length > 0) {
            transaction.setCustomAnimations(animations[0], animations[1], animations[2], animations[3]);
        }
        transaction.replace(R.id.fragment_container_left, fragment, SettingsTabsFragment.FRAGMENT_TAG);
        transaction.commitAllowingStateLoss();
    }



}
