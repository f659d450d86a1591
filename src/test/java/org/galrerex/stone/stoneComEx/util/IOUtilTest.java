package org.galrerex.stone.stoneComEx.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IOUtilTest {

    @Test
    void writesCopiesRenamesAndDeletes(@TempDir File tempDir) throws Exception {
        File dir = new File(tempDir, "work");
        File source = new File(dir, "a/source.txt");
        assertTrue(IOUtil.string2File("第一行内容", source));
        assertEquals("第一行内容", IOUtil.getStringFromFile(source.getPath()));

        String copy = dir.getPath() + "/b/c/copy.txt";
        IOUtil.copyFile(source.getPath(), copy);
        assertEquals("第一行内容", IOUtil.getStringFromFile(copy));

        String uploaded = dir.getPath() + "/up/file.txt";
        assertTrue(IOUtil.uploadFile(uploaded, new ByteArrayInputStream("上传".getBytes(StandardCharsets.UTF_8))));
        assertEquals("上传", IOUtil.getStringFromFile(uploaded));

        String renamed = dir.getPath() + "/d/renamed.txt";
        assertTrue(IOUtil.reFileRename(copy, renamed));
        assertFalse(new File(copy).exists());
        assertEquals("第一行内容", IOUtil.getStringFromFile(renamed));

        assertTrue(IOUtil.deleteDirectory(dir));
        assertFalse(dir.exists());
    }
}
