/*
 * Shows one document in a tab pager and drives its action-bar menu from the loaded document's
 * state. createInstance puts the document URI in the arguments, and onActivityCreated passes those
 * arguments to a loader with DocumentLoaderCallbacks. setDocument stores the result, sets the
 * title and invalidates the menu, so onPrepareOptionsMenuWhenActive recomputes which items show.
 * Each menu choice either goes to the host activity through DocumentDetailsAndNotesListener or
 * writes the starred or trashed flag through UpdateDocumentTask. The host activity must implement
 * the listener, because onAttach casts it.
 */
package com.evmetor.ui.document_details_and_note;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.api.model.Group;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.model.DocumentX;
import com.evmetor.ui.EvmetorFragment;
import com.evmetor.widget.SlidingTabLayout;

import unnamed.CancelDeleteListener;
import unnamed.ConfirmDeleteListener;
import unnamed.DocumentLoadHandler;
import unnamed.DocumentLoaderCallbacks;
import unnamed.DocumentPagerAdapter;
import unnamed.LoadDocumentTask;
import unnamed.UpdateDocumentTask;

public class DocumentDetailsAndNotesFragment extends EvmetorFragment
{
	/**
	 * Host activity, cast in onAttach, that receives the up, edit, share and email actions.
	 */
	private DocumentDetailsAndNotesListener listener;
	public static final String FRAGMENT_TAG = DocumentDetailsAndNotesFragment.class.getSimpleName();

	/**
	 * Null until setDocument receives a loaded document; while it is null every menu item is
	 * hidden, so the private actions that read it are not reachable from the menu.
	 */
	private DocumentX document;

	public static DocumentDetailsAndNotesFragment createInstance(Uri documentUri) {
		DocumentDetailsAndNotesFragment fragment = new DocumentDetailsAndNotesFragment();
		Bundle bundle = new Bundle();
		// The URI is stored under the key "documentId", and this same bundle is later handed to
		// the loader in onActivityCreated.
		bundle.putParcelable("documentId", documentUri);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override @SuppressWarnings("deprecation")
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement
		// DocumentDetailsAndNotesListener.
		listener = (DocumentDetailsAndNotesListener) activity;
	}
	

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Replaces the up indicator on the support action bar with a back arrow before the layout
		// is inflated.
		activity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back_dark);

		View view = inflater.inflate(R.layout.fragment_document_details_and_notes, container, false);
		setupViews(view);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Opts into menu callbacks before loading; the loader gets the creation arguments, so its
		// callbacks can read the document URI.
		setHasOptionsMenu(true);
		getLoaderManager().initLoader(31230, getArguments(), new DocumentLoaderCallbacks(this));
	}

	@Override
	public void onCreateOptionsMenuWhenActive(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.document_menu, menu);
		super.onCreateOptionsMenuWhenActive(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenuWhenActive(Menu menu)
	{
		super.onPrepareOptionsMenuWhenActive(menu);
		// The document null check comes first in each expression, so getGroup is never called on a
		// null document. Star and unstar depend on the starred flag and apply only to untrashed
		// documents, while trash, restore and delete are hidden for the FOLLOWER role. For
		// example, a trashed document in a group where the user is not a follower shows only
		// restore and delete.
		menu.findItem(R.id.starMenuItem).setVisible(document != null && !document.isTrashed() && !document.isStarred());
		menu.findItem(R.id.unstarMenuItem).setVisible(document != null && !document.isTrashed() && document.isStarred());
		menu.findItem(R.id.moveToTrashMenuItem).setVisible(document != null && !document.isTrashed() && Group.Role.FOLLOWER != document.getGroup().role);
		menu.findItem(R.id.restoreFromTrashMenuItem).setVisible(document != null && document.isTrashed() && Group.Role.FOLLOWER != document.getGroup().role);
		menu.findItem(R.id.deleteMenuItem).setVisible(document != null && document.isTrashed() && Group.Role.FOLLOWER != document.getGroup().role);
		menu.findItem(R.id.editMenuItem).setVisible(document != null && !document.isTrashed());
		menu.findItem(R.id.shareMenuItem).setVisible(document != null && !document.isTrashed());
		menu.findItem(R.id.emailPdfMenuItem).setVisible(document != null && !document.isTrashed());
	}

	@Override
	public boolean onOptionsItemSelectedWhenActive(MenuItem item) {
		// Starts as true, so only the default branch can report the item as unhandled, through
		// super.
		boolean selected = true;
		switch(item.getItemId()) {
			case android.R.id.home:
				goUp();
				break;
			case R.id.editMenuItem:
				editDocument();
				break;
			case R.id.shareMenuItem:
				share();
				break;
			case R.id.emailPdfMenuItem:
				emailPdf();
				break;
			case R.id.starMenuItem:
				setStarred(true);
				break;
			case R.id.unstarMenuItem:
				setStarred(false);
				break;
			case R.id.moveToTrashMenuItem:
				moveToTrash();
				break;
			case R.id.restoreFromTrashMenuItem:
				restoreFromTrash();
				break;
			case R.id.deleteMenuItem:
				confirmDelete();
				break;
			default:
				selected = super.onOptionsItemSelectedWhenActive(item);
				break;
		}
		return selected;
	}

	private void setDocument(DocumentX document) {
		// A null result is not stored; message 1 goes to DocumentLoadHandler instead, and any
		// earlier document stays in the field.
		if (document == null) {
			new DocumentLoadHandler(this).sendEmptyMessage(1);
		} else {
			this.document = document;
			activity.getSupportActionBar().setTitle(document.getTitle());
			// Invalidating makes onPrepareOptionsMenuWhenActive run again, so the menu matches the
			// new document.
			getActivity().invalidateOptionsMenu();
		}
	}

	private void goUp() {
		listener.onUpFromDocumentDetailsAndNotes();
	}

	private void editDocument() {
		// Appends the document's local id to the documents URI; for example, local id 7 gives
		// DOCUMENTS_CONTENT_URI/7.
		listener.onEditDocumentClicked(ContentUris.withAppendedId(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, document.getLocalId()));
	}

	private void setStarred(boolean b) {
		ContentValues values = new ContentValues();
		// Only the starred column is written; the menu reflects the change only after setDocument
		// receives a document with the new flag.
		values.put("starred", b);
		updateDocument(getActivity(), values);
	}

	private void moveToTrash() {
		ContentValues values = new ContentValues();
		values.put("trashed", true);
		updateDocument(getActivity(), values);
		EvmetorApplication.getAnalyticsManager().trackDocumentMovedToTrash();
		// Leaves the screen after starting the update and logging the analytics event;
		// restoreFromTrash below does the same without the analytics call.
		getActivity().onBackPressed();
	}

	private void restoreFromTrash() {
		ContentValues values = new ContentValues();
		values.put("trashed", false);
		updateDocument(getActivity(), values);
		getActivity().onBackPressed();
	}

	private void confirmDelete() {
		// The document title is the format argument of the dialog title string.
		String title = activity.getString(R.string.delete_item_title, document.getTitle());
		String message = activity.getString(R.string.delete_item_message);

		// The dialog cannot be cancelled, so the user must choose delete or cancel;
		// ConfirmDeleteListener and CancelDeleteListener both receive this fragment.
		new AlertDialog.Builder(getActivity()).setTitle(title)
				.setMessage(message).setCancelable(false)
				.setPositiveButton(R.string.delete, new ConfirmDeleteListener(this)).setNegativeButton(android.R.string.cancel, new CancelDeleteListener(this))
				.create().show();
	}

	private void share() {
		listener.onShareClicked(document);
	}

	private void emailPdf() {
		listener.onEmailPDFClicked(document);
	}

	private void updateDocument(FragmentActivity activity, ContentValues values) {
		// The same activity is passed in two parameter slots of UpdateDocumentTask.
		new UpdateDocumentTask(this, activity, activity, values).execute();
	}

	private void loadDocument(FragmentActivity activity) {
		new LoadDocumentTask(this, activity, activity).execute();
	}
	
	private void setupViews(View view)
	{
		// The pager uses the child fragment manager, so its page fragments belong to this
		// fragment.
		DocumentPagerAdapter adapter = new DocumentPagerAdapter(this, getChildFragmentManager());
		
		ViewPager viewPager = (ViewPager) view.findViewById(R.id.documentDetailsAndNotesViewPager);
		viewPager.setAdapter(adapter);

		SlidingTabLayout slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.slidingTabs);
		slidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.primary_dark));
		slidingTabLayout.setBackgroundColor(getResources().getColor(R.color.primary));
		slidingTabLayout.setDistributeEvenly(true);

		// Attached after the adapter is set, so the tabs can be built from it.
		slidingTabLayout.setViewPager(viewPager);
	}

	/**
	 * Callbacks the host activity implements for the actions this fragment delegates.
	 */
	public interface DocumentDetailsAndNotesListener {

		public abstract void onUpFromDocumentDetailsAndNotes();

		public abstract void onEditDocumentClicked(final Uri documentUri);

		public abstract void onShareClicked(final DocumentX document);

		public abstract void onEmailPDFClicked(final DocumentX document);

		void onDocumentFailedToOpen();
	}
}
