/*
 * Copies a directory tree with FileUtil.copyFilesRelative into an empty target and reads the
 * copied file back, then shows that a single file that cannot be written makes the whole copy
 * report false.
 */
package com.belrobex.dixim.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void copyingATreeTellsWhetherEveryFileWasCopied() throws IOException {
        File src = folder.newFolder("src");
        new File(src, "sub").mkdirs();
        Files.writeString(new File(src, "sub/a.txt").toPath(), "a");
        File dst = folder.newFolder("dst");
        assertTrue(FileUtil.copyFilesRelative(src, src, dst));
        assertEquals("a", FileUtil.readFileToString(new File(dst, "sub"), "a.txt"));

        // A folder already standing where a file goes cannot be written over.
        File blocked = folder.newFolder("blocked");
        // mkdirs creates a directory named a.txt, so the file with that relative path cannot be
        // created in this target.
        new File(blocked, "sub/a.txt").mkdirs();
        assertFalse(FileUtil.copyFilesRelative(src, src, blocked));
    }
}
