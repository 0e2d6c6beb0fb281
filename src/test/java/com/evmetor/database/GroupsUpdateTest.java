/*
 * Checks how DatabaseUpdater.insertOrReplaceGroups stores group tags when the same groups are
 * stored twice. Storing two groups again must leave exactly one tag row per group, neither
 * dropping the other group's tags nor duplicating them. After the test the database helper
 * singleton is closed and cleared, so the next test opens a new database.
 */
package com.evmetor.database;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.evmetor.sdk.model.Group;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Groups as the sync stores them (DatabaseUpdater.insertOrReplaceGroups). */
@RunWith(RobolectricTestRunner.class)
public class GroupsUpdateTest {

    final Context context = RuntimeEnvironment.getApplication();

    @After
    public void closeDatabase() {
        EvmetorSQLOpenHelper.instance.close();
        EvmetorSQLOpenHelper.instance = null;
    }

    /**
     * Builds a private follower group with one tag and one discipline; the other fields are null.
     */
    static Group group(String id, String tag, String discipline) {
        return new Group(id, "Group " + id, null, null, null, null, null,
                List.of(tag), List.of(discipline), Group.Role.FOLLOWER, Group.AccessLevel.PRIVATE, null);
    }

    List<String> tags() {
        List<String> tags = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(EvmetorContentProvider.GROUP_TAGS_CONTENT_URI,
                new String[]{"tag"}, null, null, "tag")) {
            while (c.moveToNext()) {
                tags.add(c.getString(0));
            }
        }
        return tags;
    }

    @Test
    public void updatingAGroupKeepsTheTagsOfTheOthers() {
        DatabaseUpdater updater = new DatabaseUpdater(context);
        updater.insertOrReplaceGroups(List.of(group("a", "algae", "biology"), group("b", "boats", "engineering")));
        // The second, identical call replaces both groups. tags() sorts by tag, so the expected
        // list is algae and then boats.
        updater.insertOrReplaceGroups(List.of(group("a", "algae", "biology"), group("b", "boats", "engineering")));
        assertEquals(List.of("algae", "boats"), tags());
    }
}
