/*
 * Runs the IOUtil file helpers inside a JUnit temp directory: writing a string, reading it back,
 * copying and uploading into directories that do not exist yet, renaming, and deleting
 * recursively. A second test checks that copies and uploads which cannot succeed return false
 * within a time limit. A third checks that getXmlFile drops line breaks and blank lines and
 * releases its file handles.
 */
package org.galrerex.stone.stoneComEx.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IOUtilTest {

    @Test
    void writesCopiesRenamesAndDeletes(@TempDir File tempDir) throws Exception {
        File dir = new File(tempDir, "work");
        File source = new File(dir, "a/source.txt");
        // The parent directory "a" does not exist yet, so string2File must create it.
        assertTrue(IOUtil.string2File("第一行内容", source));
        assertEquals("第一行内容", IOUtil.getStringFromFile(source.getPath()));

        // Neither b nor c exists yet, so copyFile has to create both levels.
        String copy = dir.getPath() + "/b/c/copy.txt";
        assertTrue(IOUtil.copyFile(source.getPath(), copy));
        assertEquals("第一行内容", IOUtil.getStringFromFile(copy));

        String uploaded = dir.getPath() + "/up/file.txt";
        assertTrue(IOUtil.uploadFile(uploaded, new ByteArrayInputStream("上传".getBytes(StandardCharsets.UTF_8))));
        assertEquals("上传", IOUtil.getStringFromFile(uploaded));

        String renamed = dir.getPath() + "/d/renamed.txt";
        // The target directory d is new; afterwards the old copy path must be gone.
        assertTrue(IOUtil.reFileRename(copy, renamed));
        assertFalse(new File(copy).exists());
        assertEquals("第一行内容", IOUtil.getStringFromFile(renamed));

        // At this point dir holds nested subdirectories with files, so the delete must recurse.
        assertTrue(IOUtil.deleteDirectory(dir));
        assertFalse(dir.exists());
    }

    @Test
    void failedCopiesAndUploadsReturnFalse(@TempDir File tempDir) throws Exception {
        File source = new File(tempDir, "source.txt");
        assertTrue(IOUtil.string2File("内容", source));
        // 目标是目录: 不再无限重试
        assertFalse(IOUtil.copyFile(source.getPath(), tempDir.getPath()));
        // 上级目录无法创建 (上级是文件): 不再无限循环
        String underFile = source.getPath() + "/sub/target.txt";
        // assertTimeoutPreemptively runs the block on another thread and aborts it after 10 s; the
        // target's parent path runs through a regular file, so no directory can be created there.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            assertFalse(IOUtil.copyFile(source.getPath(), underFile));
            assertFalse(IOUtil.uploadFile(underFile, new ByteArrayInputStream(new byte[1])));
        });
    }

    @Test
    void getXmlFileReadsPastBlankLinesAndClosesTheFile(@TempDir File tempDir) throws Exception {
        File xml = new File(tempDir, "a.xml");
        assertTrue(IOUtil.string2File("<a>\n\n<b/>\n</a>", xml));
        // "<a>\n\n<b/>\n</a>" becomes "<a><b/></a>", so both the newlines and the blank line are
        // removed.
        assertEquals("<a><b/></a>", IOUtil.getXmlFile(xml.getPath()));
        // This check relies on Linux /proc/self/fd listing this process's open descriptors; if
        // each of 20 reads leaked one handle, the count would grow by at least 20.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            IOUtil.getXmlFile(xml.getPath());
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 20);
    }
}
