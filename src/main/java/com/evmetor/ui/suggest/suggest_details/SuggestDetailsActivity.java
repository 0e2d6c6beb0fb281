/*
 * Hosts the details screen for one suggested item, which arrives in the launching intent under
 * SUGGESTED_ITEM_KEY. It places a single details fragment in the container and treats the
 * toolbar's up arrow as back. Leaving by either route returns RESULT_OK together with the intent
 * that started the activity.
 */
package com.evmetor.ui.suggest.suggest_details;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;

import com.evmetor.R;
import com.evmetor.ui.suggest.suggest_list.SuggestItem;

public class SuggestDetailsActivity extends  AppCompatActivity {
    public static final String SUGGESTED_ITEM_KEY = "SUGGESTED_ITEM_KEY";
    public static final int KEY_SUGGEST_DETAILS_RESULT = 910;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_single);
        setSupportActionBar((Toolbar)findViewById(R.id.toolBar));

        initFragment();
    }

    @Override
    public void onBackPressed() {
        // The result data is the launching intent itself, extras included.
        setResult(RESULT_OK,getIntent());

        super.onBackPressed();
    }

    private void initFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = findOrCreateFragment(fm);

        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fragment_container_left, fragment, SuggestDetailsFragment.FRAGMENT_TAG);
        ft.commit();
    }

    /**
     * After recreation the fragment manager already holds the fragment under its tag, so that
     * instance is reused. The intent's item is only used when a new fragment has to be built.
     */
    private Fragment findOrCreateFragment(FragmentManager fm) {
        SuggestItem suggestItem = getIntent().getParcelableExtra(SUGGESTED_ITEM_KEY);

        Fragment fragment = fm.findFragmentByTag(SuggestDetailsFragment.FRAGMENT_TAG);
        if (fragment == null) {
            fragment = SuggestDetailsFragment.instance(suggestItem);
        }
        return fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        switch (item.getItemId()) {
            // The up arrow that the fragment enables arrives as android.R.id.home and goes through
            // onBackPressed, so the result is set on both paths.
            case android.R.id.home:
                onBackPressed();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }
}
