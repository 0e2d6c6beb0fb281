/*
 * Shows a document's author list for editing and returns the whole list to its target fragment.
 * The user can reorder authors by dragging, remove them, add a person or institution, or open one
 * to edit it. The list travels as one string built by PersonFactory, in the arguments, in the
 * saved state and in the result Intent. AuthorsListAdapter holds the rows in order: a label, one
 * PersonItem per author, then an add row. Its getAuthors rebuilds the Person list from the rows
 * that carry a person, so drags and removals carry through. Adding and editing open
 * AuthorFormFragment in the same container, whose result comes back through onActivityResult,
 * where all rows are rebuilt.
 */
package com.evmetor.ui.document.document_form;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.evmetor.R;
import com.evmetor.model.PersonFactory;
import com.evmetor.sdk.model.Person;
import com.evmetor.widget.DynamicListView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AuthorsEditFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final String FRAGMENT_TAG = "authoEditFragmentTag";
    public static final int REQUEST_CODE = 10777604;
    public static final String EXTRA_AUTHORS_STRING = "authorsList";
    /**
     * Created once in onCreate. Replacing this fragment on the back stack destroys only its view,
     * so the same adapter and its edits are attached again in onCreateView when the list comes
     * back.
     */
    private AuthorsListAdapter adapter;

    public static AuthorsEditFragment newInstance(Fragment target, List<Person> authors) {
        AuthorsEditFragment fragment = new AuthorsEditFragment();
        fragment.setTargetFragment(target, REQUEST_CODE);

        Bundle args = new Bundle();
        args.putString(EXTRA_AUTHORS_STRING, PersonFactory.formatPersonList(authors));
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state, when present, takes priority over the arguments, so edits made before a
        // restart are kept instead of the original list.
        Bundle readArgs = savedInstanceState == null ? getArguments() : savedInstanceState;
        List<Person> authors = PersonFactory.parsePersonsListString(readArgs.getString(EXTRA_AUTHORS_STRING));
        adapter = new AuthorsListAdapter();
        adapter.setItems(buildItems(authors));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Toolbar toolbar = getActivity().findViewById(R.id.toolBar);
        toolbar.setTitle(R.string.edit_authors);
        toolbar.setNavigationIcon(R.drawable.ab_done);

        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_authors_form, null);
        DynamicListView listView = view.findViewById(R.id.docAuthorsList);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true); // needed to capture actionbar events.
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case AuthorFormFragment.REQUEST_CODE:
                if (Activity.RESULT_OK == resultCode) {
                    // -1 means showNewAuthorForm opened the form, so the author is appended; any
                    // other value replaces the author at that position.
                    final int authorIndex = data.getIntExtra(AuthorFormFragment.EXTRA_AUTHOR_INDEX, -1);
                    final String firstName = data.getStringExtra(AuthorFormFragment.EXTRA_AUTHOR_FIRSTNAME);
                    final String lastName = data.getStringExtra(AuthorFormFragment.EXTRA_AUTHOR_SURNAME);
                    // Only the two names are kept; an institution gets an empty first name from
                    // the form's hidden field.
                    final Person newAuthor = new Person(firstName, lastName);
                    // getAuthors builds a fresh list, so the adapter changes only when setItems
                    // replaces all rows below.
                    List<Person> versionAuthors = adapter.getAuthors();
                    if (authorIndex == -1) {
                        versionAuthors.add(newAuthor);
                    } else {
                        versionAuthors.set(authorIndex, newAuthor);
                    }
                    adapter.setItems(buildItems(versionAuthors));
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the current order, with drags and removals, under the same key onCreate reads.
        outState.putString(EXTRA_AUTHORS_STRING, PersonFactory.formatPersonList(adapter.getAuthors()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_form, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch(item.getItemId()) {
            case R.id.discard: {
                // REQUEST_CODE is the value newInstance passed to setTargetFragment, so the target
                // receives the same code getTargetRequestCode would give.
                getTargetFragment().onActivityResult(REQUEST_CODE, Activity.RESULT_CANCELED, null);
                getActivity().onBackPressed();
                break;
            }
            case android.R.id.home: {
                Intent returnIntent = new Intent();
                returnIntent.putExtra(EXTRA_AUTHORS_STRING, PersonFactory.formatPersonList(adapter.getAuthors()));
                getTargetFragment().onActivityResult(REQUEST_CODE, Activity.RESULT_OK, returnIntent);
                getActivity().onBackPressed();
                break;
            }
            default: {
                result = false;
            }
        }

        return result;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.authorRemoveBtn:
                // The tag is the PersonItem set in its getView, so the exact row is removed.
                adapter.removeItem((ListItem) view.getTag());
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position counts every row, the label included, because it indexes the adapter's
        // items; tapping the label does nothing.
        adapter.getItem(position).activate();
    }

    private List<ListItem> buildItems(List<Person> authors) {
        // Capacity is the authors plus the label and add rows; an empty author list still yields
        // those two rows.
        List<ListItem> items = new ArrayList<ListItem>(authors.size() + 2);
        items.add(new LabelItem());
        for (Person person : authors) {
            items.add(new PersonItem(person));
        }
        items.add(new AddAuthorItem());
        return items;
    }

    private void editAuthor(Person person) {
        // indexOf finds the first author in a fresh getAuthors list that equals this Person. An
        // empty first name opens the form as an institution, the same test PersonItem uses for its
        // icon.
        showFragment(
                AuthorFormFragment.newInstance(this, person.firstName, person.lastName, adapter.getAuthors().indexOf(person), TextUtils.isEmpty(person.firstName)),
                AuthorFormFragment.FRAGMENT_TAG);
    }


    private void showNewAuthorForm(boolean isInstitution) {
        showFragment(AuthorFormFragment.newInstance(this, null, null, -1, isInstitution),
                AuthorFormFragment.FRAGMENT_TAG);
    }

    private void showFragment(Fragment fragment, String tag) {
        final FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.default_open_enter, R.anim.default_open_exit,
                R.anim.default_close_enter, R.anim.default_close_exit);
        // The back stack entry is what lets the form's onBackPressed bring this list back.
        transaction.addToBackStack(AbstractEditFragment.class.getSimpleName());
        transaction.replace(R.id.fragment_container_left, fragment, tag);
        transaction.commitAllowingStateLoss();
        // Runs the replace now instead of waiting for a later frame.
        fragmentManager.executePendingTransactions();
    }

    static class LabelItem implements AuthorsEditFragment.ListItem {

        private LabelItem() {

        }

        @Override
        public long getStableId() {
            // Fixed id for the single label row; the add row uses the next value.
            return Integer.MIN_VALUE;
        }

        @Override
        public boolean isDraggable() {
            return false;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            View view = inflater.inflate(R.layout.item_document_details_label, parent, false);
            ((TextView)(view.findViewById(R.id.labelText))).setText(R.string.edit_authors);

            return view;
        }

        @Override
        public Person getAuthor() {
            return null;
        }

        @Override
        public void activate() {

        }

        @Override
        public int getViewType() {
            // Only the label uses type 0. Add and person rows share type 1 and the item_author
            // layout, so the list can recycle their views between them.
            return 0;
        }
    }

    class AddAuthorItem implements AuthorsEditFragment.ListItem, PopupMenu.OnMenuItemClickListener {

        private PopupMenu popupMenu;

        private AddAuthorItem() {

        }

        @Override
        public long getStableId() {
            return Integer.MIN_VALUE + 1;
        }

        @Override
        public boolean isDraggable() {
            return false;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            View view;
            if (convertView != null) {
                view = convertView;
            } else {
                view = inflater.inflate(R.layout.item_author, parent, false);
            }

            ImageView imageView = view.findViewById(R.id.authorItemImage);
            imageView.setImageResource(R.drawable.ic_addauthor);

            // A new popup is built on every bind, anchored to the current image. activate() shows
            // the latest one, so it needs getView to have run at least once.
            popupMenu = new PopupMenu(getActivity(), imageView);
            Menu menu = popupMenu.getMenu();

            MenuInflater menuInflater = popupMenu.getMenuInflater();
            menuInflater.inflate(R.menu.context_add_author, menu);
            popupMenu.setOnMenuItemClickListener(this);

            TextView text = view.findViewById(R.id.authorItemText);
            text.setText(R.string.add_author);

            // Hides the remove button that a recycled person row may have left visible.
            view.findViewById(R.id.authorRemoveBtn).setVisibility(View.GONE);

            return view;
        }

        @Override
        public Person getAuthor() {
            return null;
        }

        @Override
        public void activate() {
            // Shows the popup built by the latest getView; the two menu choices open the form as a
            // person or as an institution.
            popupMenu.show();
        }

        @Override
        public int getViewType() {
            return 1;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            boolean result = true;
            switch (item.getItemId()) {
                case R.id.action_add_person:
                    showNewAuthorForm(false);
                    break;
                case R.id.action_add_insitution:
                    showNewAuthorForm(true);
                    break;
                default:
                    result = false;
            }
            return result;
        }
    }

    class PersonItem implements AuthorsEditFragment.ListItem {
        private final Person person;

        public PersonItem(Person person) {
            this.person = person;
        }

        @Override
        public long getStableId() {
            // The id is the Person's hash code, so two authors with the same hash code get the
            // same id.
            return person.hashCode();
        }

        @Override
        public boolean isDraggable() {
            return true;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            View view;
            if (convertView != null) {
                view = convertView;
            } else {
                view = inflater.inflate(R.layout.item_author, parent, false);
            }
            // An empty or null first name marks an institution, the same test editAuthor uses.
            int authorImageId = TextUtils.isEmpty(person.firstName) ? R.drawable.ic_institution : R.drawable.ic_person;
            ImageView imageView = view.findViewById(R.id.authorItemImage);
            imageView.setImageResource(authorImageId);

            // Trimming drops the joining space when the first name is empty, so "" and "Library"
            // give "Library".
            final String authorText = (person.firstName + " " + person.lastName).trim();
            TextView authorLabel = view.findViewById(R.id.authorItemText);
            authorLabel.setText(authorText);

            View removeButton = view.findViewById(R.id.authorRemoveBtn);
            removeButton.setVisibility(View.VISIBLE);
            // Setting the tag on every bind keeps it right when a recycled view now shows another
            // author.
            removeButton.setTag(this);
            removeButton.setOnClickListener(AuthorsEditFragment.this);

            return view;
        }

        @Override
        public Person getAuthor() {
            return person;
        }

        @Override
        public void activate() {
            editAuthor(person);
        }

        @Override
        public int getViewType() {
            return 1;
        }
    }

    /**
     * One row of the adapter: its id, its view, whether it can be dragged, the author it stands
     * for (null for the label and add rows) and what a tap does.
     */
    interface ListItem {

        long getStableId();

        View getView(LayoutInflater inflater, View convertView, ViewGroup parent);

        boolean isDraggable();

        Person getAuthor();

        void activate();

        int getViewType();
    }

    public class AuthorsListAdapter extends BaseAdapter implements DynamicListView.DynamicListViewAdapter {

        /**
         * The order here is both the display order and, through getAuthors, the order sent back to
         * the target.
         */
        private final List<AuthorsEditFragment.ListItem> items = new LinkedList<AuthorsEditFragment.ListItem>();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public AuthorsEditFragment.ListItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).getStableId();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getViewTypeCount() {
            // Matches the two values getViewType returns, 0 and 1.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).getViewType();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (!AuthorsEditFragment.this.isAdded()) {
                // Returns no view once the fragment is detached, because the inflater comes from
                // getActivity.
                return null;
            }

            return getItem(position).getView(AuthorsEditFragment.this.getActivity().getLayoutInflater(), convertView, parent);
        }

        @Override
        public boolean isDraggable(int position) {
            return getItem(position).isDraggable();
        }

        private void setItems(List<AuthorsEditFragment.ListItem> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public void swapElements(int indexOne, int indexTwo) {
            final AuthorsEditFragment.ListItem temp = items.get(indexOne);
            items.set(indexOne, items.get(indexTwo));
            items.set(indexTwo, temp);
        }

        public void removeItem(AuthorsEditFragment.ListItem item) {
            // The row classes here don't override equals, so remove matches the exact row object
            // taken from the button's tag.
            items.remove(item);
            notifyDataSetChanged();
            Toast.makeText(getActivity(), R.string.author_removed, Toast.LENGTH_SHORT).show();
        }

        public List<Person> getAuthors() {
            // The label and add rows return null from getAuthor and are skipped, so the result
            // holds only the authors, in display order.
            List<Person> authors = new ArrayList<Person>();
            for (AuthorsEditFragment.ListItem listItem : items) {
                final Person author = listItem.getAuthor();
                if (author != null) {
                    authors.add(author);
                }
            }

            return authors;
        }
    }
}
