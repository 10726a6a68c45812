/*
 * Checks CacheFilenames on two small trees made in a fresh home for each test: Brick/Wall01.tga
 * under tga/materials, and a file with the same lower-case name under gcf/materials/tools.
 * Scanning writes the cache file, a new instance can load it, lookups by file name or by path
 * ending ignore case, and trashing deletes the file.
 */
package com.evtevia.lib.filesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CacheFilenamesTest {

	@TempDir
	File home;
	File wall, tools;

	@BeforeEach
	void files() throws Exception {
		// The home is a new folder per test, so no cache carries over from another test.
		System.setProperty("user.home", home.getPath());
		wall = new File(home, "tga/materials/Brick/Wall01.tga");
		tools = new File(home, "gcf/materials/tools/wall01.tga");
		wall.getParentFile().mkdirs();
		tools.getParentFile().mkdirs();
		Files.writeString(wall.toPath(), "tga");
		Files.writeString(tools.toPath(), "tga");
	}

	@Test
	void keepsTheScanInTheCacheFileUntilItIsTrashed() throws Exception {
		CacheFilenames scanned = new CacheFilenames();
		scanned.scan(new File(home, "tga").getPath());
		scanned.scan(new File(home, "gcf").getPath());
		assertTrue(CacheFilenames.isCacheFile());

		CacheFilenames loaded = new CacheFilenames();
		// The scans ran, yet nothing is found before a cache is loaded.
		assertNull(CacheFilenames.getFullNameByFileName("wall01.tga"));
		assertTrue(loaded.loadFromFile());
		assertEquals(2, loaded.getCountFiles());
		// Directories counted below each root: materials and Brick, then materials and tools.
		assertEquals(4, loaded.getCountDirectories());
		// Both files are named wall01.tga; only the path ending picks the one under tools.
		assertEquals(tools.getAbsolutePath(), CacheFilenames.getFullNameByEndingFullFileName("tools/wall01.tga"));

		CacheFilenames.trashCacheFile();
		assertFalse(CacheFilenames.isCacheFile());
		assertFalse(new CacheFilenames().loadFromFile());
	}

	@Test
	void looksUpByNameOrPathEndingIgnoringCase() throws Exception {
		new CacheFilenames().scan(new File(home, "tga").getPath());
		// Only the last component of the query is matched, and its case is ignored.
		assertEquals(wall.getAbsolutePath(), CacheFilenames.getFullNameByFileName("somewhere/WALL01.TGA"));
		assertEquals(wall.getAbsolutePath(), CacheFilenames.getFullNameByEndingFullFileName("brick/wall01.tga"));
		// Only the tga tree was scanned here, so the tools file is unknown.
		assertNull(CacheFilenames.getFullNameByEndingFullFileName("tools/wall01.tga"));
		assertNull(CacheFilenames.getFullNameByFileName("wall02.tga"));
	}
}
