/*
 * Lists a document's authors for editing, with a header row, one row per author and a final add
 * row, and returns the edited list to the target fragment as one formatted string. The authors
 * arrive as a string from PersonFactory.formatPersonList and are parsed in onCreate, from saved
 * state or from the arguments. They are wrapped in AuthorListItem rows held by AuthorsListAdapter.
 * Adding or editing an author opens AuthorFormFragment, whose result comes back through
 * onActivityResult and rebuilds the rows; deleting and drag reordering change the rows in place.
 * onSaveInstanceState and the home item both turn the rows back into a string through getAuthors.
 */
package com.evmetor.ui.document_form;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.evmetor.R;
import com.evmetor.api.model.Person;
import com.evmetor.model.PersonFactory;
import com.evmetor.widget.DynamicListView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import unnamed.AddAuthorItem;
import unnamed.AuthorItem;
import unnamed.AuthorListItem;
import unnamed.HeaderAuthorItem;

public class AuthorsEditFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final int REQUEST_CODE = 10777604;
    public static final String EXTRA_AUTHORS_STRING = "authorsList";

    /**
     * Holds the only copy of the current author rows; it is created in onCreate, before any view
     * exists, so it outlives view recreation.
     */
    private AuthorsListAdapter adapter;

    public static final String FRAGMENT_TAG = "authoEditFragmentTag";

    public static AuthorsEditFragment newInstance(Fragment targetFragment, List<Person> authors) {
        AuthorsEditFragment fragment = new AuthorsEditFragment();

        fragment.setTargetFragment(targetFragment, REQUEST_CODE);

        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_AUTHORS_STRING, PersonFactory.formatPersonList(authors));
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is preferred over the arguments, so edits made before the fragment was
        // recreated are kept instead of being reset to the original list.
        Bundle bundle = savedInstanceState == null ? getArguments() : savedInstanceState;
        final List<Person> authors = PersonFactory.parsePersonsListString(bundle.getString(EXTRA_AUTHORS_STRING));
        adapter = new AuthorsListAdapter();
        adapter.setItems(buildItems(authors));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.main_toolbar);
        toolbar.setTitle(R.string.title_activity_edit_authors);
        toolbar.setNavigationIcon(R.drawable.mid_light_ic_back);

        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_edit_authors, null);

        DynamicListView listView = (DynamicListView) view.findViewById(R.id.documentAuthorsListView);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case AuthorFormFragment.REQUEST_CODE:
                if (Activity.RESULT_OK == resultCode) {
                    // An index of -1 marks a newly created author
                    int index = data.getIntExtra(AuthorFormFragment.EXTRA_AUTHOR_INDEX, -1);
                    String firstName = data.getStringExtra(AuthorFormFragment.EXTRA_AUTHOR_FIRSTNAME);
                    String surName = data.getStringExtra(AuthorFormFragment.EXTRA_AUTHOR_SURNAME);
                    Person author = new Person(firstName, surName);
                    // getAuthors returns a new list, so the changes below take effect only through
                    // the setItems call.
                    List<Person> authors = adapter.getAuthors();
                    if (index == -1) {
                        // A new author goes at the end; with two authors, for example, the new one
                        // becomes index 2.
                        authors.add(author);
                    } else {
                        // Replaces the author at the index that editAuthor passed out and
                        // AuthorFormFragment passed back.
                        authors.set(index, author);
                    }
                    // Rebuilding creates new row objects for every author, as well as the header
                    // and add rows.
                    adapter.setItems(buildItems(authors));
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the rows as one string so that onCreate can restore them from savedInstanceState.
        outState.putString(EXTRA_AUTHORS_STRING, PersonFactory.formatPersonList(adapter.getAuthors()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.form_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Send new authors with HOME
                Intent intent = new Intent();
                intent.putExtra(EXTRA_AUTHORS_STRING, PersonFactory.formatPersonList(adapter.getAuthors()));
                // Uses this class's REQUEST_CODE directly, which equals the target request code
                // set in newInstance.
                getTargetFragment().onActivityResult(REQUEST_CODE, Activity.RESULT_OK, intent);
                getActivity().onBackPressed();
                break;

            case R.id.doneFormMenuItem:
                getTargetFragment().onActivityResult(REQUEST_CODE, Activity.RESULT_CANCELED, null);
                getActivity().onBackPressed();
                break;

            default:
                result = false;
                break;
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reorderItemDeleteImageButton:
                (adapter).removeItem((AuthorListItem) v.getTag());
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each row decides for itself what a click does.
        adapter.getItem(position).onClicked();
    }

    private List<AuthorListItem> buildItems(List<Person> authors) {
        // Sized for the authors plus the header and add rows; three authors, for example, give
        // five items.
        List<AuthorListItem> items = new ArrayList<>(authors.size() + 2);

        items.add(new HeaderAuthorItem());

        for (Person p : authors) {
            items.add(new AuthorItem(this,p));
        }

        items.add(new AddAuthorItem(this));
        return items;
    }

    private void editAuthor(Person author) {
        // The index is the author's first position in getAuthors(), which excludes the rows
        // without a person, so it matches the list that onActivityResult changes. An author with
        // an empty first name opens as an institution.
        showFragment(AuthorFormFragment.newInstance(this, author.firstName, author.lastName, adapter.getAuthors().indexOf(author),
                TextUtils.isEmpty(author.firstName)), AuthorFormFragment.FRAGMENT_TAG);
    }

    private void addAuthor(boolean isInstitution) {
        // An index of -1 makes onActivityResult append the new author.
        showFragment(AuthorFormFragment.newInstance(this, null, null, -1, isInstitution), AuthorFormFragment.FRAGMENT_TAG);
    }

    private void showFragment(Fragment fragment, String tag) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(2130968588, 2130968589, 2130968586, 2130968587);
        transaction.addToBackStack(AbstractEditFragment.class.getSimpleName());
        transaction.replace(2131558482, fragment, tag);
        // Commits even after state has been saved, then runs the pending transactions at once, so
        // the form replaces this screen immediately.
        transaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    /**
     * Adapter over the AuthorListItem rows; it also answers DynamicListView's drag checks and
     * swaps.
     */
    public class AuthorsListAdapter extends BaseAdapter implements DynamicListView.DynamicListViewAdapter
    {
        private final List<AuthorListItem> items;

        public AuthorsListAdapter() {
            // setItems replaces the contents in place, so this same list stays bound to the list
            // view.
            items = new LinkedList<>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public AuthorListItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // IDs come from the rows themselves; hasStableIds returning true depends on each row
            // keeping its id.
            return getItem(position).getId();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getViewTypeCount() {
            // Each row's getViewType must be 0 or 1 to fit this count, as BaseAdapter requires.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).getViewType();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getItem(position).getView(getActivity().getLayoutInflater(), convertView, parent);
        }

        @Override
        public boolean isDraggable(int position) {
            return getItem(position).isDraggable();
        }

        final void setItems(List<AuthorListItem> newItems) {
            items.clear();
            // Copies the new rows into the existing list, then notifies the list view.
            items.addAll(newItems);
            this.notifyDataSetChanged();
        }

        @Override
        public void swapElements(int a, int b) {
            AuthorListItem itemA = items.get(a);
            items.set(a, items.get(b));
            // Swaps the two rows in place without calling notifyDataSetChanged.
            items.set(b, itemA);
        }

        public void removeItem(AuthorListItem item) {
            // Removes the first matching row, refreshes the list and shows a toast.
            items.remove(item);
            this.notifyDataSetChanged();
            Toast.makeText(AuthorsEditFragment.this.getActivity(), R.string.authors_deleted, Toast.LENGTH_SHORT).show();
        }

        public List<Person> getAuthors() {
            List<Person> result = new ArrayList<>();
            for (AuthorListItem item : items) {
                Person p = item.getPerson();
                // Rows with no person are skipped, so the result follows the author rows in their
                // current, possibly dragged, order.
                if (p != null) result.add(p);
            }
            return result;
        }
    }

}
