/*
 * Checks that the scan counts what lies below the start folder but not the folder itself: a, a/b
 * and c give 3 folders, and top.txt and a/b/deep.txt give 2 files.
 */
package com.evtevia.lib.filesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CountFilesAndDirectoriesTest {

	@Test
	void countsFilesAndFoldersBelowTheStart(@TempDir File start) throws Exception {
		new File(start, "a/b").mkdirs();
		new File(start, "c").mkdirs();
		Files.writeString(new File(start, "top.txt").toPath(), "x");
		Files.writeString(new File(start, "a/b/deep.txt").toPath(), "x");
		CountFilesAndDirectories count = new CountFilesAndDirectories(start.getPath());
		count.scan();
		assertEquals(2, count.getCountFiles());
		assertEquals(3, count.getCountDirectories());
	}
}
