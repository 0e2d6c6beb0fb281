/*
 * Routes activity results, options-menu clicks and back presses from an activity down through its
 * nested fragment managers. Results go depth-first to every fragment, each parent before its own
 * children. For menu clicks and back presses, the code first gathers the fragment managers that
 * hold back-stack entries, keyed by nesting depth. Menu clicks then ask visible fragments from the
 * shallowest depth down, and back presses pop the deepest manager. The activity's own callbacks
 * call the public methods and act on their boolean result.
 */
package androidx.core.app;

import android.content.Intent;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import android.util.SparseArray;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import unnamed.ResultAwareFragmentManager;

public class ActivityAndFragmentPropagationFixUtils {

    private static final String logTag = ActivityAndFragmentPropagationFixUtils.class.getSimpleName();

    public static void onActivityResult(int requestCode, int resultCode, Intent data, FragmentActivity activity) {

        Log.d(logTag, activity.getClass().getSimpleName() + "#onActivityResult(" + requestCode + ", " + resultCode + ")");

        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        // A result-aware manager is told before any fragment receives the result.
        if (fragmentManager instanceof ResultAwareFragmentManager) {
            ((ResultAwareFragmentManager) fragmentManager).prepareForResult();
        }

        // Only the low 16 bits of the request code reach the fragments, e.g. 0x00020005 becomes 5.
        dispatchResultToFragmentManager(requestCode & 0xffff, resultCode, data, fragmentManager);
    }

    /**
     * The try covers a whole level: if one fragment's callback throws, the remaining siblings
     * under this manager and their subtrees are skipped, and the error is only logged.
     */
    private static void dispatchResultToFragmentManager(int requestCode, int resultCode, Intent data, FragmentManager fragmentManager) {
        try {
            if (fragmentManager != null) {
                List<Fragment> activeFragments = fragmentManager.getFragments();
                if (activeFragments != null) {
                    // This is to prevent ConcurrentModificationException when the fragment adds another fragment in
                    // onActivityResult method.
                    ArrayList<Fragment> copyOfActiveFragments = new ArrayList<Fragment>(activeFragments);

                    if ((requestCode >> 16) > 0) {
                        Log.d(logTag, "  (passing modified result to all fragments)");
                        dispatchResultToFragments(requestCode, resultCode, data, copyOfActiveFragments);

                    } else {
                        Log.d(logTag, "  (passing unmodified result to all fragments)");
                        dispatchResultToFragments(requestCode, resultCode, data, copyOfActiveFragments);
                    }
                }
            }

        } catch (Exception ex) {
            Log.wtf(logTag, ex);
        }
    }

    /**
     * Each fragment gets the result before its child manager is walked recursively, so delivery is
     * depth-first, parent first.
     */
    private static void dispatchResultToFragments(int requestCode, int resultCode, Intent data, List<Fragment> fragments) {
        for (Fragment fragment : fragments) {
            if (fragment != null) {
                Log.d(logTag, "    (" + requestCode + ", " + resultCode + ") -> " + fragment.getClass().getSimpleName());
                fragment.onActivityResult(requestCode, resultCode, data);
                dispatchResultToFragmentManager(requestCode, resultCode, data, fragment.getChildFragmentManager());
            }
        }
    }

    public static boolean onOptionsItemSelected(AppCompatActivity activity, MenuItem item) {

        SparseArray<FragmentManager> fragmentManagersInActivity = new SparseArray<FragmentManager>();
        // Depth 0 is the activity's own manager; each child manager sits one level deeper.
        collectFragmentManagers(activity.getSupportFragmentManager(), fragmentManagersInActivity, 0);


        // SparseArray keeps its keys sorted ascending, so shallower managers are asked before
        // deeper ones, and the first fragment returning true ends the search.
        for (int i = 0, n = fragmentManagersInActivity.size(); i < n; ++i) {

            int managerLevel = fragmentManagersInActivity.keyAt(i);
            FragmentManager fragmentManager = fragmentManagersInActivity.get(managerLevel);

            // monkey-protection vs ConcurrentModificationException
            ArrayList<Fragment> fragments = new ArrayList<Fragment>(fragmentManager.getFragments());

            for (Fragment fragment : fragments) {
                // Fragments that are not visible are not offered the menu item.
                if (fragment != null && fragment.isVisible()) {
                    if (fragment.onOptionsItemSelected(item)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public static boolean onBackPressed(AppCompatActivity activity) {

        SparseArray<FragmentManager> fragmentManagersInActivity = new SparseArray<FragmentManager>();
        collectFragmentManagers(activity.getSupportFragmentManager(), fragmentManagersInActivity, 0);

        if (fragmentManagersInActivity.size() > 0) {
            // The highest key is the deepest level found, so the innermost back stack is popped
            // before any outer one.
            FragmentManager deepestFragmentManager = fragmentManagersInActivity.valueAt(fragmentManagersInActivity.size() - 1);
            try {
                deepestFragmentManager.popBackStackImmediate();
                // True tells the caller that the press was consumed.
                return true;
            } catch (IllegalStateException e) {
                // Fails if fragmentManager is saved or destroyed; just ignore it.
            }
        }

        return false;
    }

    /**
     * Walks the tree depth-first and records a manager only if it has back-stack entries. A later
     * manager at the same depth overwrites an earlier one, so one manager per depth survives: two
     * sibling fragments that both have child back stacks leave only the one later in
     * getFragments(). Managers without entries are still descended into.
     */
    private static void collectFragmentManagers(FragmentManager fragmentManager, SparseArray<FragmentManager> output, int managerLevel) {

        if (fragmentManager.getBackStackEntryCount() > 0) {
            output.put(managerLevel, fragmentManager);
        }

        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    collectFragmentManagers(fragment.getChildFragmentManager(), output, managerLevel + 1);
                }
            }
        }
    }

}
