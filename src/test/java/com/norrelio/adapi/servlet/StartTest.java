/*
 * Tests host start-up. The webapp answers calls that carry a valid token, the context listener
 * logs its check of the file database, and a restart removes external files that have no record
 * and records that have no file. The third test stops the host and replaces the inherited host
 * field with a newly started one, so later requests reach the new host.
 */
package com.norrelio.adapi.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.norrelio.adapi.HostTestBase;
import com.norrelio.console.ConsoleHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends HostTestBase {
    @Test
    public void hostServesTheWebappAndContextListenerChecksTheFileDatabase() throws Exception {
        Reply calendar = get("/v2/android/Calendar/getInstance");
        assertEquals(200, calendar.status);
        // Calendar.getInstance is answered as JSON whose fields object includes YEAR.
        assertTrue(calendar.json().getJSONObject("fields").has("YEAR"));

        Application app = RuntimeEnvironment.getApplication();
        // The start-up log is read from err.log.0 in the app's files directory, and it names the
        // external storage path that was checked.
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "err.log.0").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("id list in file database"));
        assertTrue(log.contains(host.externalStorage.getPath()));
    }

    @Test
    public void callsWithoutAValidTokenAreRefused() throws Exception {
        // A malformed token and no token at all are both refused with 403 and an ACCESSVIOLATION
        // body, system endpoints included.
        token = "not-a-token";
        Reply refused = get("/v2/android/Calendar/getInstance");
        assertEquals(403, refused.status);
        assertTrue(refused.body.contains("ACCESSVIOLATION"));
        token = null;
        assertTrue(get("/v2/system/modelInfo").body.contains("ACCESSVIOLATION"));
    }

    @Test
    public void startRemovesFilesWithoutRecordAndRecordsWithoutFile() throws Exception {
        String kept = post("/v2/files/new", "{\"downloadPath\":\"/user-data/a\",\"fileSize\":1}").json().getString("id");
        String lost = post("/v2/files/new", "{\"downloadPath\":\"/user-data/b\",\"fileSize\":1}").json().getString("id");
        // The host is stopped before the directory is changed, so the next start finds a record
        // whose file was deleted (lost) and a file without a record (stray).
        host.stop();
        File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        assertTrue(new File(files, lost).delete());
        File stray = new File(files, "stray");
        assertTrue(stray.createNewFile());

        // Start-up removes the stray file, keeps the record whose file still exists and drops the
        // record whose file is gone, which the direct queries on the file database count.
        host = ConsoleHost.start(0);
        assertFalse(stray.exists());
        SQLiteDatabase db = DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
        assertEquals(1, DatabaseWrapper.query(db, "SELECT id FROM files WHERE id = '" + kept + "'").getCount());
        assertEquals(0, DatabaseWrapper.query(db, "SELECT id FROM files WHERE id = '" + lost + "'").getCount());
        db.close();
    }
}
