/*
 * Tests the file service. Records are registered with /v2/files/new, their content is uploaded in
 * multipart parts at a seek offset, and the records are paged with find, deleted singly or in
 * bulk, and served under their download path once complete. Each record gets a 32-character id,
 * and its content lands in a file of that name in the app's external files directory, which the
 * tests read and check directly. Requests go through the base-class helpers, with multipart
 * building the form body by hand.
 */
package com.norrelio.adapi.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norrelio.adapi.HostTestBase;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FileServiceTest extends HostTestBase {
    /**
     * The boundary must never occur inside a field value or the content, because the body is split
     * on it.
     */
    private static final String BOUNDARY = "adapi-test-boundary";

    /** A multipart body of the fields, then the file part when content is not null. */
    private Reply multipart(String path, String content, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        // Fields are read as name/value pairs, so an odd count runs past the end of the array at
        // fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) {
            body.append("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n");
        }
        // The file part is always named file with filename f. Passing null content leaves a form
        // of fields only, which find accepts.
        if (content != null) {
            body.append("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n" + content + "\r\n");
        }
        // The closing delimiter is the boundary with two trailing dashes; a body without it is not
        // a complete multipart form.
        body.append("--" + BOUNDARY + "--\r\n");
        return call("POST", path, "multipart/form-data; boundary=" + BOUNDARY, body.toString());
    }

    /**
     * Registers a record by JSON and returns its id. The etag, MIME type and modification date are
     * fixed so the download test can check them as response headers.
     */
    private String newFile(String downloadPath, int size) throws Exception {
        return post("/v2/files/new", "{\"downloadPath\":\"" + downloadPath + "\",\"fileSize\":" + size
                + ",\"etag\":\"e1\",\"mimeType\":\"video/mp4\",\"modifiedDate\":\"2026-01-02T03:04:05.0000000Z\"}").json().getString("id");
    }

    /**
     * Same directory the service writes record content into, one file per record id.
     */
    private static File externalFiles() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    @Test
    public void aRegisteredFileIsUploadedInPartsAndRead() throws Exception {
        String id = newFile("/user-data/video/a.mp4", 10);
        assertEquals(32, id.length());
        JSONObject record = get("/v2/files/" + id).json();
        assertFalse(record.getBoolean("completed"));
        // Five bytes at seek 0 report transferredSize 5. Seek 9 is past those 5 bytes and is
        // refused. Seek 3 with 7 bytes rewrites bytes 3 and 4 and writes bytes 5 to 9, which
        // reaches the declared size of 10 and marks the record completed.
        assertEquals(5, multipart("/v2/files/" + id, "01234", "seek", "0").json().getLong("transferredSize"));
        assertEquals("Seek over transfred size", multipart("/v2/files/" + id, "x", "seek", "9").json().getString("error"));
        assertTrue(multipart("/v2/files/" + id, "3456789", "seek", "3").json().getBoolean("completed"));
        assertEquals("0123456789", new String(Files.readAllBytes(new File(externalFiles(), id).toPath())));
    }

    @Test
    public void aMultipartUploadRegistersTheFile() throws Exception {
        // A multipart upload to new registers and fills the record in one call. The 12 bytes of
        // content match fileSize 12, so the record is completed at once.
        JSONObject uploaded = multipart("/v2/files/new", "hello upload", "downloadPath", "/user-data/usbdata/b.txt", "fileSize", "12", "mimeType", "text/plain").json();
        assertTrue(uploaded.getBoolean("completed"));
        assertEquals("text/plain", get("/v2/files/" + uploaded.getString("id")).json().getString("mimeType"));
        // A downloadPath not under /user-data, as here, is refused with the same message as a
        // missing downloadPath.
        assertEquals("Data field missed", multipart("/v2/files/new", "x", "downloadPath", "/elsewhere/b.txt", "fileSize", "1").json().getString("error"));
        assertEquals("Data field missed", post("/v2/files/new", "{\"fileSize\":3}").json().getString("error"));
        assertTrue(get("/v2/files/0000").json().getString("error").startsWith("Record not found"));
    }

    @Test
    public void findPagesThroughTheRecords() throws Exception {
        String first = newFile("/user-data/1", 1);
        String second = newFile("/user-data/2", 1);
        // pageToken is the index of the next record, and records come back in creation order. With
        // maxResults 1 the first page holds the first record and token 1, and the page from 1
        // holds the second and token 2. A page starting at 2, past the end, is the empty object {}
        // rather than an empty list.
        JSONObject page = post("/v2/files/find", "{\"maxResults\":1}").json();
        assertEquals(first, page.getJSONArray("items").getJSONObject(0).getString("id"));
        assertEquals(1, page.getInt("nextPageToken"));
        page = form("/v2/files/find", "maxResults=5&pageToken=1").json();
        assertEquals(second, page.getJSONArray("items").getJSONObject(0).getString("id"));
        assertEquals(2, page.getInt("nextPageToken"));
        assertEquals("{}", post("/v2/files/find", "{\"maxResults\":5,\"pageToken\":2}").body);
        // find also takes its parameters as multipart fields, and the page from index 1 holds one
        // record.
        assertEquals(1, multipart("/v2/files/find", null, "pageToken", "1", "maxResults", "5").json().getJSONArray("items").length());
    }

    @Test
    public void deleteRemovesOneRecordAndDeleteAllThoseFromUsbdata() throws Exception {
        String kept = newFile("/user-data/video/a.mp4", 1);
        String usb1 = newFile("/user-data/usbdata/1", 1);
        newFile("/user-data/usbdata/2", 1);
        // deleteAll removes only the records under /user-data/usbdata, together with their files,
        // and leaves the video record. Deleting that record by id then removes its file too and
        // leaves find with {}.
        post("/v2/files/deleteAll", "{}");
        assertFalse(new File(externalFiles(), usb1).exists());
        JSONObject all = get("/v2/files/find").json();
        assertEquals(1, all.getJSONArray("items").length());
        assertEquals(kept, all.getJSONArray("items").getJSONObject(0).getString("id"));
        post("/v2/files/delete", "{\"id\":\"" + kept + "\"}");
        assertEquals("{}", get("/v2/files/find").body);
        assertFalse(new File(externalFiles(), kept).exists());
    }

    @Test
    public void aCompletedFileIsServedUnderItsDownloadPath() throws Exception {
        String id = newFile("/user-data/video/a.mp4", 4);
        // Before any upload the record is incomplete, so its download path answers 404.
        assertEquals(404, get("//v2/user-data/video/a.mp4").status);
        multipart("/v2/files/" + id, "abcd", "seek", "0");
        // Once complete, the content is served with the record's etag, its MIME type and its
        // modification date as an HTTP-date in GMT. A HEAD request reports the 4-byte length.
        Reply download = get("//v2/user-data/video/a.mp4");
        assertEquals("abcd", download.body);
        assertEquals("e1", download.connection.getHeaderField("ETag"));
        assertTrue(download.connection.getHeaderField("Content-Type").startsWith("video/mp4"));
        assertEquals("Fri, 02 Jan 2026 03:04:05 GMT", download.connection.getHeaderField("Last-Modified"));
        Reply head = call("HEAD", "//v2/user-data/video/a.mp4", null, null);
        assertEquals("4", head.connection.getHeaderField("Content-Length"));
        // The single-slash path is served with a token and refused with 403 once the token is
        // cleared.
        assertEquals(200, get("/v2/user-data/video/a.mp4").status);
        token = null;
        assertEquals(403, get("/v2/user-data/video/a.mp4").status);
    }
}
