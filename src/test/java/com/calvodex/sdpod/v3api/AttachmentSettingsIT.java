/*
 * Integration tests for the attachment settings REST API, sent as the admin client, covering
 * reading and saving the settings, paged extension lists, extension uploads, the storage flag and
 * refused requests. settings reads the stored object, save PUTs it as input_data JSON, list builds
 * list_info for the extensions call, and answer and message assert the status and pull out the
 * first response message. The tests make real folders under target and check that the server moves
 * attachment files between them, so each stored path carries over to the next test. Most tests
 * first call current(), which re-creates the stored path's fileAttachments folder so the save is
 * not refused for a lost old path.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.WebClient;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AttachmentSettingsIT {
    private static final String API = "/api/v3/attachment_settings";
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R'};
    /**
     * JUnit makes a new instance for each test method, so each test gets its own admin client.
     */
    private final WebClient admin = WebClient.admin();

    private JSONObject settings() throws Exception {
        WebClient.Response r = admin.get(API);
        assertEquals(200, r.status, r.body);
        return new JSONObject(r.body).getJSONObject("attachment_settings");
    }

    /** The stored attachment path, with its attachment folder in place. */
    private Path current() throws Exception {
        // The folder is re-created because a save needs the old path's fileAttachments folder, and
        // an earlier test may have deleted or moved it.
        Path path = Path.of(settings().getString("attachment_path"));
        Files.createDirectories(path.resolve("fileAttachments"));
        return path;
    }

    private static Path newFolder() throws Exception {
        Files.createDirectories(Path.of("target"));
        // The folder is made under target in the working directory; toRealPath gives the absolute,
        // link-free form that the assertions compare with the stored attachment_path.
        return Files.createTempDirectory(Path.of("target"), "attachments").toRealPath();
    }

    /**
     * Size is an Object so both numbers and an empty string can be sent; the path goes in as its
     * string form.
     */
    private WebClient.Response save(Object path, Object size, String filter, String... extensions) throws Exception {
        return save(new JSONObject().put("attachment_path", path.toString()).put("attachment_size", size)
                .put("filter_type", filter).put("extensions", new JSONArray(extensions)));
    }

    private WebClient.Response save(JSONObject settings) throws Exception {
        return admin.put(API, "input_data", new JSONObject().put("attachment_settings", settings).toString());
    }

    private static JSONObject message(JSONObject answer) {
        // Takes the first message only, and throws if response_status carries no messages.
        return answer.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
    }

    private static JSONObject answer(WebClient.Response r, int status) {
        assertEquals(status, r.status, r.body);
        return new JSONObject(r.body);
    }

    private JSONObject list(int start, int rows, String search) throws Exception {
        // start_index counts from 1: list(6, 5, null) must equal names 5 to 9 of the full list.
        JSONObject listInfo = new JSONObject().put("start_index", start).put("row_count", rows);
        // search_criteria is added only for a non-null search, as a "like" condition on the
        // extension name.
        if (search != null) {
            listInfo.put("search_criteria", new JSONArray().put(new JSONObject().put("field", "name").put("condition", "like")
                    .put("values", new JSONArray().put(search))));
        }
        return answer(admin.get(API + "/extensions", "input_data", new JSONObject().put("list_info", listInfo).toString()), 200);
    }

    private static List<String> names(JSONObject list) {
        List<String> names = new ArrayList<>();
        list.getJSONArray("extensions").forEach(e -> names.add(((JSONObject) e).getString("name")));
        return names;
    }

    private WebClient.Response upload(String fileName, byte[] content) throws Exception {
        return admin.postMultipart(API + "/upload_new_extension", "file", fileName, content);
    }

    private static void delete(Path folder) throws Exception {
        try (Stream<Path> paths = Files.walk(folder)) {
            // Reverse order visits children before their parents, so each folder is empty when its
            // turn comes; the boolean from File.delete is ignored.
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    @Test
    void readsTheSettings() throws Exception {
        // Saving first fixes the size and filter type, whatever earlier tests left.
        answer(save(current(), 10, "All Files"), 200);
        JSONObject settings = settings();
        // The size is read back as the string "10", not a number.
        assertEquals("10", settings.getString("attachment_size"));
        assertEquals("All Files", settings.getString("filter_type"));
        assertTrue(settings.getJSONArray("extensions").isEmpty());
        assertFalse(settings.getBoolean("is_fos_service"));
        assertTrue(settings.getString("default_path").endsWith("it-home"), settings.toString());
        assertTrue(Files.isDirectory(Path.of(settings.getString("attachment_path"))));
    }

    @Test
    void savesSizeFilterAndPathAndMovesTheAttachments() throws Exception {
        Path old = current();
        // Files go in both fileAttachments and a nested mediaFiles folder, and the save must move
        // both trees to the new path.
        Files.writeString(old.resolve("fileAttachments/a.txt"), "attached");
        Files.createDirectories(old.resolve("mediaFiles/sub"));
        Files.writeString(old.resolve("mediaFiles/sub/m.png"), "media");
        Path target = newFolder();
        JSONObject saved = answer(save(target, 20, "Include", "pdf", "png"), 200).getJSONObject("attachment_settings");
        assertEquals(target.toString(), saved.getString("attachment_path"));
        assertEquals("attached", Files.readString(target.resolve("fileAttachments/a.txt")));
        assertEquals("media", Files.readString(target.resolve("mediaFiles/sub/m.png")));
        // The old fileAttachments folder is gone after the move, not just copied.
        assertFalse(Files.exists(old.resolve("fileAttachments")));
        JSONObject settings = settings();
        assertEquals(target.toString(), settings.getString("attachment_path"));
        assertEquals("20", settings.getString("attachment_size"));
        assertEquals("Include", settings.getString("filter_type"));
        assertEquals("[\"pdf\",\"png\"]", settings.getJSONArray("extensions").toString());

        // The new path has a file where the current path has a folder of the same name, so the
        // move cannot merge them. The save still answers 200 but with a warning, and the path and
        // files stay where they were.
        Path blocked = newFolder();
        Files.createDirectories(target.resolve("fileAttachments/x"));
        Files.createDirectories(blocked.resolve("fileAttachments"));
        Files.writeString(blocked.resolve("fileAttachments/x"), "a file where the old path has a folder");
        assertEquals("warning", message(answer(save(blocked, 20, "Include", "pdf", "png"), 200)).getString("type"));
        assertEquals(target.toString(), settings().getString("attachment_path"));
        assertEquals("attached", Files.readString(target.resolve("fileAttachments/a.txt")));
    }

    @Test
    void listsTheExtensionsPagedAndSearched() throws Exception {
        // A row count of 1000 is taken to fetch every extension at once, giving the reference
        // order for the paged calls.
        List<String> all = names(list(1, 1000, null));
        JSONObject page = list(6, 5, null);
        assertEquals(all.subList(5, 10), names(page));
        assertTrue(page.getJSONObject("list_info").getBoolean("has_more_rows"));
        // Starting one before the last item leaves only two rows, fewer than the five asked for,
        // so no more rows follow.
        assertFalse(list(all.size() - 1, 5, null).getJSONObject("list_info").getBoolean("has_more_rows"));
        JSONObject some = list(1, 2, "p");
        assertEquals(2, names(some).size());
        names(some).forEach(name -> assertTrue(name.contains("p"), name));
        assertTrue(some.getJSONObject("list_info").getBoolean("has_more_rows"));
        // Start 2 with two rows must equal items 2 and 3 of the page that starts at 1 with three
        // rows.
        assertEquals(names(list(1, 3, "p")).subList(1, 3), names(list(2, 2, "p")));
        JSONObject none = list(1, 5, "zzq");
        assertTrue(names(none).isEmpty());
        assertFalse(none.getJSONObject("list_info").getBoolean("has_more_rows"));
    }

    @Test
    void uploadAddsTheExtensionWithItsDetectedTypeOnce() throws Exception {
        // A time-based name keeps the extension new on each run against the same store.
        String extn = "t" + System.nanoTime() % 1000000;
        byte[] text = "plain text".getBytes(StandardCharsets.UTF_8);
        answer(upload("sample." + extn, text), 200);
        assertEquals(List.of(extn), names(list(1, 5, extn)));
        // The same extension with the same content is refused the second time.
        JSONObject refused = message(answer(upload("sample." + extn, text), 400));
        assertEquals("Content type already exists.", refused.getString("message"));
        // The upper-case extension with other content is accepted; the refused lowercase upload
        // after it shows the extension is matched regardless of case together with the detected
        // type.
        answer(upload("other." + extn.toUpperCase(), PNG), 200);
        assertEquals(400, upload("again." + extn, PNG).status);
    }

    @Test
    void storageFlagFollowsThePath() throws Exception {
        current();
        Path target = newFolder();
        // Moving to a fresh folder sets up a path that the flag update accepts, before the folder
        // is deleted.
        answer(save(target, 10, "All Files"), 200);
        assertEquals("success", answer(admin.put(API + "/update_storage_flag"), 200).getJSONObject("response_status").getString("status"));
        delete(target);
        JSONObject failure = message(answer(admin.put(API + "/update_storage_flag"), 400));
        // Once the stored folder is deleted, the flag update fails with 4060.
        assertEquals(4060, failure.getInt("status_code"));
        assertEquals("The attachment path is not available.", failure.getString("message"));
    }

    @Test
    void unusablePathsKeepTheOldPathAndALostOldPathNeedsForce() throws Exception {
        current();
        Path kept = newFolder();
        answer(save(kept, 10, "All Files"), 200);
        Path home = Path.of(settings().getString("default_path"));
        Files.createDirectories(home.resolve("inner"));
        // A folder that does not exist and a folder inside the default home are both refused. The
        // save still answers 200, keeps the old path and returns a warning naming the previous
        // path.
        for (Path unusable : List.of(kept.resolveSibling("missing-folder"), home.resolve("inner"))) {
            JSONObject answer = answer(save(unusable, 10, "All Files"), 200);
            assertEquals(kept.toString(), answer.getJSONObject("attachment_settings").getString("attachment_path"));
            JSONObject warning = message(answer);
            assertEquals("warning", warning.getString("type"));
            assertTrue(warning.getString("message").contains("previous path"), warning.toString());
        }
        // With the old path's fileAttachments folder deleted, a normal save is refused with 4061
        // and the path stays.
        delete(kept.resolve("fileAttachments"));
        Path next = newFolder();
        assertEquals(4061, message(answer(save(next, 10, "All Files"), 400)).getInt("status_code"));
        assertEquals(kept.toString(), settings().getString("attachment_path"));
        // force_update lets the save go through despite the lost old path, and an empty size is
        // accepted alongside it.
        JSONObject forced = new JSONObject().put("attachment_path", next.toString()).put("attachment_size", "")
                .put("filter_type", "All Files").put("extensions", new JSONArray()).put("force_update", true);
        answer(save(forced), 200);
        assertEquals(next.toString(), settings().getString("attachment_path"));
        // Saving the default home again puts the store back on it, with its fileAttachments folder
        // re-created.
        answer(save(home, 10, "All Files"), 200);
        assertEquals(home.toString(), settings().getString("attachment_path"));
        assertTrue(Files.isDirectory(home.resolve("fileAttachments")));
    }

    @Test
    void filterTypesMapToTheStoredListAndExtensionsAreChecked() throws Exception {
        Path path = current();
        answer(save(path, 10, "Exclude", "zip"), 200);
        assertEquals("Exclude", settings().getString("filter_type"));
        assertEquals("[\"zip\"]", settings().getJSONArray("extensions").toString());
        // An empty list and a list holding an unknown extension are both refused for Include, and
        // the stored filter type stays Exclude.
        for (String[] refused : List.of(new String[0], new String[] {"pdf", "nosuch"})) {
            JSONObject failure = message(answer(save(path, 10, "Include", refused), 400));
            assertEquals("Give one or more known file extensions.", failure.getString("message"));
            assertEquals("extensions", failure.getString("field"));
        }
        assertEquals("Exclude", settings().getString("filter_type"));
        String extn = "c" + System.nanoTime() % 1000000;
        // An uploaded extension counts as known, so Include accepts it.
        answer(upload("custom." + extn, PNG), 200);
        answer(save(path, 10, "Include", extn), 200);
        // All Files ignores unknown extensions and stores an empty list.
        answer(save(path, 10, "All Files", "nosuch"), 200);
        assertEquals("All Files", settings().getString("filter_type"));
        assertTrue(settings().getJSONArray("extensions").isEmpty());
    }

    @Test
    void refusedRequests() throws Exception {
        // A size of 1 sets a 1 MB limit, so an upload one byte over it is refused and the message
        // names the limit. The next save puts 10 back for the other tests.
        answer(save(current(), 1, "All Files"), 200);
        JSONObject tooLarge = message(answer(upload("big.bin", new byte[1024 * 1024 + 1]), 400));
        assertTrue(tooLarge.getString("message").contains("(1 MB)"), tooLarge.toString());
        answer(save(current(), 10, "All Files"), 200);
        // A non-admin user gets 403 with code 4002; an unknown sub-path gets 4007, and listing
        // extensions without input_data gets 4012.
        assertEquals(4002, message(answer(WebClient.user().get(API), 403)).getInt("status_code"));
        assertEquals(4007, message(answer(admin.get(API + "/nosuch"), 400)).getInt("status_code"));
        assertEquals(4012, message(answer(admin.get(API + "/extensions"), 400)).getInt("status_code"));
    }
}
