/*
 * Checks that FileSaveManager moves a tmp_ temp file out of the custom commonTempFile folder. The
 * file goes into the common files, or into a mini app's folder when isolationPath is given, and
 * the manager reports the saved address or an error code. Each callback outcome is appended to
 * results: the path on success, and "code message" on failure. One list therefore shows both the
 * order and the count of outcomes.
 */
package com.wellebex.filegmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellebex.LightTestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class FileSaveManagerTest extends LightTestBase {
    private final List<String> results = new ArrayList<>();
    private final FileSaveManager.SaveCallBack callBack = new FileSaveManager.SaveCallBack() {
        @Override
        public void onSuccess(JSONObject obj) {
            results.add(obj.optString("savedFilePath"));
        }

        @Override
        public void onFail(String message, String code) {
            results.add(code + " " + message);
        }
    };

    /**
     * Creates the source file in the folder these tests expect saveFile to read tmp_ resources
     * from.
     */
    private static File tempFile(String name, String content) throws Exception {
        File file = new File(FilePathUtils.generateGmuCustomFilePath("commonTempFile"), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    @Test
    public void savesATempFileIntoCommonFiles() throws Exception {
        File temp = tempFile("tmp_note.txt", "hello");
        new FileSaveManager(new JSONObject(), callBack).saveFile("LightResource://tmp_note.txt");

        // The saved name drops the tmp_ prefix, and the last assert shows the temp file is moved,
        // not copied.
        assertEquals("[LightResource://note.txt]", results.toString());
        File saved = new File(FilePathUtils.lightResourceToGmuCommonPath("LightResource://note.txt"));
        assertEquals("hello", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        assertFalse(temp.exists());
    }

    @Test
    public void savesATempFileIntoAMiniAppFolder() throws Exception {
        tempFile("tmp_mini.txt", "mini");
        new FileSaveManager(new JSONObject().put("isolationPath", "app1"), callBack).saveFile("LightResource://tmp_mini.txt");

        // The saved address carries mp_app1/, and both lookups resolve it back to that mini app's
        // folder.
        assertEquals("[LightResource://mp_app1/mini.txt]", results.toString());
        File saved = new File(FilePathUtils.getGmuMiniAppFilePath("app1"), "mini.txt");
        assertTrue(saved.exists());
        assertEquals(saved.getPath(), FilePathUtils.lightResourceToGmuCommonPath(results.get(0)));
        assertEquals(saved.getAbsolutePath(), FilePathUtils.searchGmuFileRealPath(results.get(0)));
    }

    @Test
    public void aFailedCopyIsReported() throws Exception {
        File temp = tempFile("tmp_taken.txt", "x");
        // A directory already holding the target name makes the write fail with 10004, and the
        // temp file is kept.
        new File(FilePathUtils.getGmuCommonFilePath(), "taken.txt").mkdirs();
        new FileSaveManager(new JSONObject(), callBack).saveFile("LightResource://tmp_taken.txt");

        assertEquals(results.toString(), 1, results.size());
        assertTrue(results.get(0), results.get(0).startsWith("10004 "));
        assertTrue(temp.exists());
    }

    @Test
    public void badInputIsRefused() throws Exception {
        // Expected codes: a missing temp file gives 10003. A name that climbs out with .. and an
        // address that is not a LightResource both give 10002. An isolationPath containing ..
        // gives 10002 with a message naming isolationPath.
        new FileSaveManager(new JSONObject(), callBack).saveFile("LightResource://tmp_missing.txt");
        new FileSaveManager(new JSONObject(), callBack).saveFile("LightResource://tmp_x/../../../secret.txt");
        new FileSaveManager(new JSONObject(), callBack).saveFile("https://cdn.example/tmp_a.txt");
        tempFile("tmp_iso.txt", "x");
        new FileSaveManager(new JSONObject().put("isolationPath", "../../../escape"), callBack).saveFile("LightResource://tmp_iso.txt");

        assertEquals(results.toString(), 4, results.size());
        assertTrue(results.get(0), results.get(0).startsWith("10003 "));
        assertTrue(results.get(1), results.get(1).startsWith("10002 "));
        assertTrue(results.get(2), results.get(2).startsWith("10002 "));
        assertEquals("10002 参数格式不正确:[isolationPath]格式不正确", results.get(3));
    }
}
