/*
 * Exercises both storage bridges through numbered calls, reading each answer back by bridge name
 * and call number. The first bridge keeps items across app.reload() and keeps them apart by active
 * profile. The second takes a namespace and a database ('default', 'global' or 'activeProfile') on
 * every call, and its writes must not open more SQLite databases.
 */
package com.cylara.mobiaudit;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDebug;

import com.cylara.maj.view.storage.StorageBridge;
import com.cylara.maj.view.storage.StorageBridgeV2;
import com.cylara.mobiaudit.model.ProfileManager;

import org.junit.Test;

public class StorageTest extends AppTest {
    private static final String V1 = "StorageBridgeAPI";
    private static final String V2 = "StorageBridgeAPI2";

    private StorageBridge v1() {
        return bridge(V1);
    }

    private StorageBridgeV2 v2() {
        return bridge(V2);
    }

    @Test
    public void itemsOutliveTheBridgeAndGo() throws Exception {
        addProfile("alice", "secret");
        start();
        v1().setItem(1, "color", "red");
        v1().setItem(2, "size", "9");
        app.reload();
        v1().getItem(3, "color");
        // Answers come back as JSON text: the stored string red reads as "\"red\"", and a missing
        // item reads as the bare word null.
        assertEquals("\"red\"", result(V1, 3));
        v1().removeItem(4, "color");
        v1().getItem(5, "color");
        assertEquals("null", result(V1, 5));
        v1().clear(6);
        v1().getItem(7, "size");
        assertEquals("null", result(V1, 7));
    }

    @Test
    public void withoutAProfileItemsAreGlobal() throws Exception {
        start();
        v1().setItem(1, "color", "blue");
        addProfile("alice", "secret");
        app.reload();
        v1().getItem(2, "color");
        assertEquals("null", result(V1, 2));

        ProfileManager.getInstance().clearActiveProfile();
        app.reload();
        v1().getItem(3, "color");
        assertEquals("\"blue\"", result(V1, 3));
    }

    @Test
    public void namespacesAndDatabasesAreApart() throws Exception {
        start();
        v2().setItem(1, "a", "1", "one", "default");
        v2().setItem(2, "b", "2", "two", "global");
        v2().setItem(3, "c", "3", "one", "activeProfile");
        // A write to activeProfile with no profile active is refused with this code instead of a
        // result.
        assertEquals("ERROR_NO_ACTIVE_PROFILE", errorCode(V2, 3));
        v2().clear(4, "one", "global");
        v2().getItem(5, "a", "one", "global");
        v2().getItem(6, "b", "two", "default");
        assertEquals("null", result(V2, 5));
        // b was written to global but is read here through default, so with no active profile the
        // test expects default to reach the global database.
        assertEquals("\"2\"", result(V2, 6));

        addProfile("alice", "secret");
        v2().setItem(7, "c", "3", "one", "activeProfile");
        v2().removeItem(8, "b", "two", "global");
        v2().getItem(9, "c", "one", "default");
        v2().getItem(10, "b", "two", "global");
        // After addProfile, c written to activeProfile is read back through default, so once a
        // profile exists default is expected to follow it.
        assertEquals("\"3\"", result(V2, 9));
        assertEquals("null", result(V2, 10));

        // Baseline count of open databases; the four calls below, across two namespaces and two
        // databases, must leave it unchanged.
        int open = SQLiteDebug.getDatabaseInfo().dbStats.size();
        v2().setItem(11, "k", "x", "one", "global");
        v2().setItem(12, "k", "y", "two", "global");
        v2().getItem(13, "k", "one", "global");
        v2().getItem(14, "k", "one", "activeProfile");
        assertEquals("\"x\"", result(V2, 13));
        assertEquals(open, SQLiteDebug.getDatabaseInfo().dbStats.size());
    }
}
