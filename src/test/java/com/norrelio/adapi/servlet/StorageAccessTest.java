/*
 * Tests serving files from external storage and browsing the media volumes. Before each test a
 * temporary directory is made under host.externalStorage with a text file, an empty subdirectory
 * and a hidden file, and after each test it is removed.
 */
package com.norrelio.adapi.servlet;

import static org.junit.Assert.assertEquals;

import com.norrelio.adapi.HostTestBase;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StorageAccessTest extends HostTestBase {
    private File dir;

    @Before
    public void makeFiles() throws Exception {
        // createTempDirectory picks a unique name, so leftovers from an earlier run do not
        // collide.
        dir = Files.createTempDirectory(host.externalStorage.toPath(), "adapi-test").toFile();
        Files.write(new File(dir, "clip.txt").toPath(), "clipdata".getBytes());
        new File(dir, "sub").mkdir();
        new File(dir, ".hidden").createNewFile();
    }

    @After
    public void removeFiles() {
        // Only one level is removed, which is enough because sub is empty and the other entries
        // are plain files.
        for (File file : dir.listFiles()) {
            file.delete();
        }
        dir.delete();
    }

    @Test
    public void externalStorageFilesAreServed() throws Exception {
        // The file is served with its 8 bytes and HEAD reports that length. A missing file and a
        // directory both give 404.
        Reply clip = get("//v2/external/" + dir.getName() + "/clip.txt");
        assertEquals("clipdata", clip.body);
        assertEquals("8", call("HEAD", "/v2/external/" + dir.getName() + "/clip.txt", null, null).connection.getHeaderField("Content-Length"));
        assertEquals(404, get("/v2/external/" + dir.getName() + "/none.txt").status);
        assertEquals(404, get("/v2/external/" + dir.getName() + "/sub").status);
        // A path with encoded slashes that climbs out of the directory is refused with 404, and
        // without a token the file is refused with 403.
        assertEquals(404, get("/v2/external/" + dir.getName() + "%2F..%2F..%2Fetc%2Fpasswd").status);
        token = null;
        assertEquals(403, get("/v2/external/" + dir.getName() + "/clip.txt").status);
    }

    @Test
    public void mediaVolumesAreListedAndBrowsed() throws Exception {
        // The first media volume is the host's external storage. Browsing a directory lists files
        // and subdirectories separately and leaves out the hidden file.
        JSONObject volume = get("/v2/media/list").json().getJSONArray("media").getJSONObject(0);
        assertEquals(host.externalStorage.getPath(), volume.getString("path"));
        assertEquals("{\"files\":[\"clip.txt\"],\"dirs\":[\"sub\"]}", get("/v2/media/" + volume.getString("id") + "/" + dir.getName()).body);
        // Media paths list content but do not serve it, so the file answers 404. An unknown volume
        // and an encoded climb upward also give 404.
        assertEquals(404, get("//v2/media/" + volume.getString("id") + "/" + dir.getName() + "/clip.txt").status);
        assertEquals(404, get("/v2/media/none/" + dir.getName()).status);
        assertEquals(404, get("/v2/media/external/" + dir.getName() + "%2F..%2F..%2F..").status);
    }
}
