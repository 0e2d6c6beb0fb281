package androidx.core.app;

import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import unnamed.ResultAwareFragmentManager;

/**
 * Sends an activity result to every fragment of an activity, depth first through the child
 * fragment managers.
 */
public class ActivityResultFixUtils {
    private static final String logTag = ActivityResultFixUtils.class.getSimpleName();

    /**
     * Delivers an activity result to every fragment of the given activity and, recursively, to their child fragments.
     * <p>
     * <ul>
     * <li>Notifies the fragment manager if it is a {@link ResultAwareFragmentManager}</li>
     * <li>Passes the result to all fragments, even if no fragment sent the request in the first place</li>
     * </ul>
     *
     * @param requestCode The same value passed to <code>Activity.onActivityResult()</code>
     * @param resultCode The same value passed to <code>Activity.onActivityResult()</code>
     * @param data The same value passed to <code>Activity.onActivityResult()</code>
     * @param activity The activity that received the result
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data, FragmentActivity activity) {
        // Logs the raw request code, before it is masked.
        Log.d(logTag, activity.getClass().getSimpleName() + "#onActivityResult(" + requestCode + ", " + resultCode + ")");

        // The manager is notified before any fragment sees the result.
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager instanceof ResultAwareFragmentManager) {
            ((ResultAwareFragmentManager) fragmentManager).notifyResultReceived();
        }

        // Only the lower 16 bits of the request code are passed on
        int lowerBits = requestCode & 0xffff;
        // Every fragment at every depth gets the masked code, not the raw one. For example,
        // 0x10005 (65541) is passed on as 5.
        dispatchToFragmentManager(lowerBits, resultCode, data, fragmentManager);
    }

    /**
     * A null manager ends this branch of the recursion.
     */
    private static void dispatchToFragmentManager(int lowerBits, int resultCode, Intent data, FragmentManager fm) {
        if (fm == null) {
            return;
        }

        try {
            // Handlers may add or remove fragments while the loop runs. Looping over a copy keeps
            // the live list from changing under the iterator.
            List<Fragment> fragments = fm.getFragments();

            // A manager with no fragments returns here, so no copy is made.
            if (fragments == null) {
                // No fragments have been added
                return;
            }

            // Iterate over a copy of the fragment list
            List<Fragment> fragmentsCopy = new ArrayList<>(fragments);
            if (lowerBits >> 16 > 0) {
                Log.d(logTag, "  (passing modified result to all fragments)");
                dispatchToFragments(lowerBits, resultCode, data, fragmentsCopy);
            } else {
                Log.d(logTag, "  (passing unmodified result to all fragments)");
                dispatchToFragments(lowerBits, resultCode, data, fragmentsCopy);
            }
        } catch (Exception e) {
            // An exception from any fragment, including a child, stops delivery to the rest of
            // this list. It is logged and never reaches the activity. Each nested manager has its
            // own catch, so a failure deep in the tree only ends that child's list.
            Log.wtf(logTag, e);
        }
    }

    /**
     * Null entries in the list are skipped. Each fragment handles the result before its children
     * do.
     */
    private static void dispatchToFragments(int request, int result, Intent data, List<Fragment> fragments) {
        for (Fragment fragment : fragments) {
            if (fragment != null) {
                Log.d(logTag, "    (" + request + ", " + result + ") -> " + fragment.getClass().getSimpleName());
                fragment.onActivityResult(request, result, data);

                // Recursing here is what reaches nested fragments.
                FragmentManager subManager = fragment.getChildFragmentManager();
                dispatchToFragmentManager(request, result, data, subManager);
            }
        }
    }
}
