package com.wellebex.filegmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellebex.LightTestBase;
import com.wellebex.filegmu.module.GmuLightResource;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class FilePathUtilsTest extends LightTestBase {

    @Test
    public void generatedResourceResolvesToALocalFileThatSearchFinds() throws Exception {
        // A generated name is 32 lowercase hex characters followed by the URL's extension.
        String resource = FilePathUtils.generateGmuLightResourcePath("https://cdn.example/img/photo.png");
        assertTrue(resource, resource.matches("LightResource://[0-9a-f]{32}\\.png"));
        String name = resource.substring("LightResource://".length());

        String local = FilePathUtils.lightResourceToGmuCommonPath(resource);
        assertEquals(FilePathUtils.getGmuCommonFilePath() + "/" + name, local);
        // Before the file exists, the search returns an empty string rather than null.
        assertEquals("", FilePathUtils.searchGmuFileRealPath(resource));

        new File(local).getParentFile().mkdirs();
        new FileOutputStream(local).close();
        assertEquals(new File(local).getAbsolutePath(), FilePathUtils.searchGmuFileRealPath(resource));
        // A plain URL is not searched locally, even though a file for its resource now exists.
        assertEquals("", FilePathUtils.searchGmuFileRealPath("https://cdn.example/img/photo.png"));
    }

    @Test
    public void miniAppAndCustomPaths() {
        // Mini-app resources carry an mp_<id>/ folder and map into that app's folder. An empty app
        // id yields an empty string instead.
        String resource = FilePathUtils.generateGmuMiniAppLightResourcePath("app1", "", "doc.pdf", "");
        assertTrue(resource, resource.matches("LightResource://mp_app1/[0-9a-f]{32}\\.pdf"));
        assertEquals(FilePathUtils.getGmuMiniAppFilePath("app1") + resource.substring(resource.lastIndexOf('/')),
                FilePathUtils.lightResourceToGmuCommonPath(resource));
        assertEquals("", FilePathUtils.generateGmuMiniAppLightResourcePath("", "", "doc.pdf", ""));
        // A custom path joins the folder argument and the file name under
        // generateGmuCustomFilePath.
        assertEquals(FilePathUtils.generateGmuCustomFilePath("audio/a.mp3"),
                FilePathUtils.lightResourceToGmuCustomPath("LightResource://a.mp3", "audio"));
        assertNull(FilePathUtils.lightResourceToGmuCommonPath("https://cdn.example/a.png"));
        assertNull(FilePathUtils.lightResourceToGmuCommonPath("/sdcard/a.png"));
    }

    @Test
    public void parsesWithAndWithoutPrefix() {
        GmuLightResource withPrefix = FilePathUtils.getGmuLightResource("LightResource://tmp_abc.jpg", "tmp_");
        assertEquals("tmp_", withPrefix.getPrefix());
        assertEquals("abc.jpg", withPrefix.getFileName());
        assertEquals("tmp_abc.jpg", withPrefix.getFullFileName());
        assertEquals(".jpg", withPrefix.getSuffix());

        GmuLightResource plain = FilePathUtils.getGmuLightResource("LightResource://abc.jpg");
        assertEquals("", plain.getPrefix());
        assertEquals("abc.jpg", plain.getFileName());

        // A prefix the name does not start with is ignored, leaving the prefix empty and the whole
        // name as the file name. isLightResourcePath with that prefix is false.
        GmuLightResource otherPrefix = FilePathUtils.getGmuLightResource("LightResource://abc.jpg", "tmp_");
        assertEquals("", otherPrefix.getPrefix());
        assertEquals("abc.jpg", otherPrefix.getFileName());

        assertNull(FilePathUtils.getGmuLightResource("https://cdn.example/abc.jpg"));
        assertTrue(FilePathUtils.isLightResourcePath("LightResource://tmp_abc.jpg", "tmp_"));
        assertFalse(FilePathUtils.isLightResourcePath("LightResource://abc.jpg", "tmp_"));
    }

    @Test
    public void fileExtension() {
        // Only the last dot of the last path segment counts, so dots in folder names are ignored
        // and a name that starts with a dot has no extension.
        assertEquals(".gz", FilePathUtils.getFileExtension("dir.v2/a.tar.gz"));
        assertEquals("", FilePathUtils.getFileExtension("dir.v2/README"));
        assertEquals("", FilePathUtils.getFileExtension(".bashrc"));
        assertEquals("", FilePathUtils.getFileExtension(null));
    }
}
