/*
 * Hosts the status-posting flow in one container: UserPostFragment edits the text and the attached
 * references, and UserPostSearchFragment, pushed on the back stack, picks documents from the
 * library. Both fragments are looked up by tag and created only when missing, so a selection lives
 * in their instances and passes between them through onAddReferenceClicked,
 * onDisplaySelectedDocuments, onUpdateSelectedDocuments and onRemoveReferenceClicked. onUserPosted
 * ends the activity and hands the text and the document remote ids back to the caller in a
 * RESULT_OK intent.
 */
package com.evmetor.ui.news_feed.post;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;

import com.evmetor.R;
import com.evmetor.ui.news_feed.model.SelectableDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that allow user to post new status
 * It also allow to attach related documents to the post
 */
public class UserPostActivity extends AppCompatActivity implements UserPostFragment.UserPostListener {

    private final static String CLASS_NAME = UserPostActivity.class.getName();
    public static final String USER_POST_TEXT="USER_POST_TEXT";
    public static final String USER_POST_ATTACH_DOCUMENTS = "USER_POST_ATTACH_DOCUMENTS";
    public static final int REQUEST_CODE = 17;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_single);
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        // On recreation the fragment manager restores the existing fragments, so the post fragment
        // is added only on a fresh start.
        if(savedInstanceState == null) {
           showUserPostFragment(false);
        }
    }

    /**
     * Show User post view
     *
     * @param addToBackStack behavior identify if the view needs to be added to the stack
     * @return user post fragment
     */
    private UserPostFragment showUserPostFragment(boolean addToBackStack) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        UserPostFragment userPostFragment = findOrCreateUserPostFragment(fm);
        // The first display is not stacked, so pressing back from it leaves the activity; later
        // returns from search are stacked.
        if(addToBackStack) {
            ft.addToBackStack(UserPostFragment.FRAGMENT_TAG);
        }
        ft.replace(R.id.fragment_container_left, userPostFragment, UserPostFragment.FRAGMENT_TAG);
        // commit only schedules the transaction, so the returned fragment may not have its view
        // yet when callers use it.
        ft.commit();
        return userPostFragment;
    }

    private UserPostFragment findOrCreateUserPostFragment(FragmentManager fm) {
        UserPostFragment userPostFragment  = (UserPostFragment)
                fm.findFragmentByTag(UserPostFragment.FRAGMENT_TAG);
        // Reusing the tagged instance keeps its selected references across repeated navigation.
        userPostFragment = userPostFragment != null ? userPostFragment : UserPostFragment.newInstance();
        return userPostFragment;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                // The toolbar up arrow closes the activity without calling setResult, so the
                // caller gets the default cancelled result.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * User has completed posting
     *
     * @param post post message in string
     * @param documents list of document related document in RemoteIds
     */
    @Override
    public void onUserPosted(String post, ArrayList<String> documents) {
        Intent postResult = new Intent();
        postResult.putExtra(USER_POST_TEXT,post);
        // This extra holds null when no document is attached, because UserPostFragment passes null
        // for an empty selection.
        postResult.putStringArrayListExtra(USER_POST_ATTACH_DOCUMENTS,documents);
        setResult(RESULT_OK, postResult);
        finish();
    }

    public void onAddReferenceClicked(List<SelectableDocument> attachments) {
        UserPostSearchFragment searchFragment = showSearchFragment();
        // updateSelectedDocumnets applies the attachments only once the search fragment's adapter
        // exists, that is, after its onCreate has run.
        searchFragment.updateSelectedDocumnets(attachments);

    }

    private UserPostSearchFragment showSearchFragment() {
        FragmentManager fm = getSupportFragmentManager();
        UserPostSearchFragment searchFragment = findOrCreateSearchFragment(fm);
        FragmentTransaction ft = fm.beginTransaction();
        ft.addToBackStack(UserPostSearchFragment.FRAGMENT_TAG);
        ft.replace(R.id.fragment_container_left, searchFragment, UserPostSearchFragment.FRAGMENT_TAG);
        ft.commit();
        return searchFragment;
    }

    @Override
    public void onBackPressed() {
        UserPostSearchFragment userPostSearchFragment = findOrCreateSearchFragment(getSupportFragmentManager());
        // While the search screen shows, the default back behaviour pops it off the back stack to
        // the post screen; otherwise back leaves the activity.
        if(userPostSearchFragment != null && userPostSearchFragment.isVisible()) {
            super.onBackPressed();
        }
        else {
            finish();
        }
    }

    private UserPostSearchFragment findOrCreateSearchFragment(FragmentManager fm) {
        UserPostSearchFragment searchFragment = (UserPostSearchFragment)
                fm.findFragmentByTag(UserPostSearchFragment.FRAGMENT_TAG);
        // Never returns null: a new instance is created when no fragment carries the tag.
        searchFragment = searchFragment != null ? searchFragment : UserPostSearchFragment.createInstance();
        return searchFragment;
    }

    public void onDisplaySelectedDocuments(List<SelectableDocument> selectedRemoteIds) {
        // The post fragment is pushed onto the back stack with the chosen references; because
        // commit is deferred, they are set before its view is built and drawn by
        // refreshAttachedDocuments.
        showUserPostFragment(true).setSelectedReferences(selectedRemoteIds);
    }

    public void onUpdateSelectedDocuments(List<SelectableDocument> selectedRemoteIds) {
        UserPostFragment userPostFragment = findOrCreateUserPostFragment(getSupportFragmentManager());
        // Updates the post fragment's list without navigating; its attachment views change only
        // when its view is next created.
        userPostFragment.setSelectedReferences(selectedRemoteIds);

    }

    @Override
    public void onRemoveReferenceClicked(String remoteId) {
        // Unchecks the removed document in the search list so that reopening search stays in step
        // with the post.
        findOrCreateSearchFragment(getSupportFragmentManager()).removeSelectedDocument(remoteId);
    }
}
