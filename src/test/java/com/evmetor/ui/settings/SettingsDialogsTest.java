package com.evmetor.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The settings' progress dialogs, which start their work once shown. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogsTest {

    public static class Target extends Fragment {
        int results;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            results++;
        }
    }

    /** Lets the main thread and background jobs run for a while. */
    static void runLooper() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Shows the dialog and dismisses it before its show callback runs: it must start no work. */
    static void dismissBeforeShown(FragmentManager fm, DialogFragment dialog) throws InterruptedException {
        dialog.show(fm, "dialog");
        fm.executePendingTransactions();
        dialog.dismiss();
        fm.executePendingTransactions();
        runLooper();
    }

    @Test
    public void aDialogDismissedBeforeItStartsDoesNoWork() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        Target target = new Target();
        fm.beginTransaction().add(target, "target").commitNow();

        dismissBeforeShown(fm, FilesExportDialogFragment.newInstance(target, new File("/from"), new File("/to")));
        dismissBeforeShown(fm, ClearFilesDialogFragment.newInstance(target, new File("/files")));
        dismissBeforeShown(fm, DatabaseResetDialogFragment.newInstance());

        assertEquals(0, target.results);
        assertEquals(new ArrayList<Throwable>(), crashes);
    }
}
