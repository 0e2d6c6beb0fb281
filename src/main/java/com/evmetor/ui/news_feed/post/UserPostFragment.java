/*
 * Lets the user write a status and manage its attached document references, reporting actions to
 * the hosting activity through UserPostListener. The attachments are held in selectedDocuments,
 * which is saved and restored with the instance state, replaced by setSelectedReferences and drawn
 * into a container by refreshAttachedDocuments when the view is built or an item is removed.
 * Tapping post sends the text and the attached remote ids, and tapping add hands the current list
 * to the search screen.
 */
package com.evmetor.ui.news_feed.post;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.news_feed.NewsFeedFragment;
import com.evmetor.ui.news_feed.model.SelectableDocument;

import java.util.ArrayList;
import java.util.List;

public class UserPostFragment extends Fragment implements View.OnClickListener {

   /**
    * The attachments as the user sees them; each entry is drawn as one row in attachedContainer.
    */
   private  ArrayList<SelectableDocument> selectedDocuments = new ArrayList<>();
    private EditText postText;
    private LinearLayout    attachedContainer;
    private View            postButton;
    private UserPostListener listener;

    public static final String FRAGMENT_TAG = UserPostFragment.class.getSimpleName();

    public UserPostFragment() {

    }

    public static UserPostFragment newInstance() {
        return new UserPostFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {

            // The host activity must implement the listener; any other host fails at attach time.
            listener = (UserPostListener) context;
        } catch (ClassCastException e) {
            throw new RuntimeException(
                    "Calling Activity must implement UserPostListener", e);
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Make sure to retain the state of selected references
        selectedDocuments = savedInstanceState != null ?
                savedInstanceState.<SelectableDocument>getParcelableArrayList("EXTRA_SELECTED_DOCUMENTS") : new ArrayList<SelectableDocument>();

    }

    /**
     * The action bar calls assume an AppCompatActivity host that has a support action bar set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.post_status);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ab_back);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        View rootView = inflater.inflate(R.layout.fragment_user_post, container, false);
        NetworkImageView profileImageView = rootView.findViewById(R.id.profileImageView);
        // The avatar and name are read from static fields of NewsFeedFragment, which must be set
        // before this screen opens.
        profileImageView.setImageUrl(NewsFeedFragment.userImageUri.toString(), EvmetorApplication.volleyImageLoader);
        ((TextView) rootView.findViewById(R.id.userName)).setText(formatUserName(NewsFeedFragment.userProfile));
        postText = rootView.findViewById(R.id.userPostEditText);
        attachedContainer = rootView.findViewById(R.id.attachedDocumentContainer);
        View addReference = rootView.findViewById(R.id.userPostAddDocument);
        addReference.setOnClickListener(this);
        postButton = rootView.findViewById(R.id.userPostButton);
        postButton.setOnClickListener(this);
        // Draws the attachments restored in onCreate or set by the activity before this view was
        // created.
        refreshAttachedDocuments();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onCreate reads back.
        outState.putParcelableArrayList("EXTRA_SELECTED_DOCUMENTS", selectedDocuments);
    }
    private String formatUserName(Profile profile) {
        return profile.firstName + " " + profile.lastName;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.userPostAddDocument: {
                // Passes the live list, which the search screen receives as its preselection.
                listener.onAddReferenceClicked(selectedDocuments);
            } break;
            case R.id.userPostButton: {
                String postTextStatus = postText.getText().toString();
                // Whitespace-only text counts as empty, but it is the untrimmed text that gets
                // posted.
                if (TextUtils.isEmpty(postTextStatus.trim())) {
                    Toast.makeText(getActivity(), R.string.error_empty_status_post, Toast.LENGTH_SHORT).show();
                } else {
                    listener.onUserPosted(postTextStatus, getSelectedRemoteIds());
                }
            } break;

        }
    }

    public void setSelectedReferences(List<SelectableDocument> remoteIds) {
        // Does not redraw; the attachment rows change when refreshAttachedDocuments next runs as
        // the view is created.
        selectedDocuments.clear();
        selectedDocuments.addAll(remoteIds);
    }

    private void refreshAttachedDocuments() {
        // The rows are rebuilt from scratch each time, so the container matches the list after
        // every call.
        attachedContainer.removeAllViews();
        for (final SelectableDocument documentX : selectedDocuments) {
            View deleteActionView = LayoutInflater.from(getActivity()).inflate(R.layout.item_attached_document, attachedContainer, false);
            ((TextView) deleteActionView.findViewById(R.id.docTitle)).setText(documentX.getTitle());
            ((TextView) deleteActionView.findViewById(R.id.docAuthor)).setText(documentX.getAuthors());
            ((ImageView) deleteActionView.findViewById(R.id.actionView)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes this entry from the list, redraws, then tells the activity so the
                    // search list unchecks the same remote id.
                    selectedDocuments.remove(documentX);
                    refreshAttachedDocuments();
                    listener.onRemoveReferenceClicked(documentX.getRemoteId());
                }
            });
            attachedContainer.addView(deleteActionView);
        }

    }


    private ArrayList<String> getSelectedRemoteIds() {
        // An empty selection yields null rather than an empty list; the activity puts that null
        // into the result intent.
        if(selectedDocuments.isEmpty()) {
            return null;
        }
        ArrayList<String> selectedRemoteIds = new ArrayList<>();
        for (SelectableDocument selectableDoc: selectedDocuments) {
            selectedRemoteIds.add(selectableDoc.getRemoteId());
        }
        return selectedRemoteIds;
    }

    public interface  UserPostListener {
        void onUserPosted(String post, ArrayList<String> remoteIds);
        void onAddReferenceClicked(List<SelectableDocument> attachments);
        void onRemoveReferenceClicked(String selectedRemoteId);
    }

}
