/*
 * Checks that DeleteFileUtil.delete removes a folder together with its subfolder and file, and
 * also removes a single empty file.
 */
package com.calvirio.commonlib.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Deleting a file, or a folder with everything below it. */
public class DeleteFileUtilTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void deletesAFolderTreeAndASingleFile() throws Exception {
        File dir = tmp.newFolder("snap");
        File sub = new File(dir, "2024");
        assertTrue(sub.mkdir());
        Files.write(new File(sub, "a.jpg").toPath(), new byte[]{1});
        File single = tmp.newFile("b.mp4");

        // The folder has content two levels down, so true here means the delete went through the
        // whole tree.
        assertTrue(DeleteFileUtil.delete(dir.getPath()));
        assertFalse(dir.exists());
        assertTrue(DeleteFileUtil.delete(single.getPath()));
        assertFalse(single.exists());
        // Deleting a path that no longer exists returns false.
        assertFalse(DeleteFileUtil.delete(single.getPath()));
    }
}
