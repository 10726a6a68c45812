/*
 * Runs mdl2obj's Main with standard output captured, on files made of a header string padded with
 * zero bytes, and checks which sizes MDL import accepts. main restores System.out in a finally
 * block so a failing run leaves output unredirected, and strips carriage returns so the expected
 * text holds on any platform.
 */
package com.evtevia.mdl2obj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtevia.lib.sourceengine.MDL;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

	@TempDir
	File folder;

	File file(String name, String header, int size) throws Exception {
		byte[] bytes = new byte[size];
		// The header string must fit inside size, or arraycopy throws.
		System.arraycopy(header.getBytes(), 0, bytes, 0, header.length());
		return Files.write(new File(folder, name).toPath(), bytes).toFile();
	}

	String main(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Main.main(args);
		} finally {
			System.setOut(out);
		}
		return printed.toString().replace("\r", "");
	}

	@Test
	void loadsAModelAndRefusesAnotherFile() throws Exception {
		// A model header prints GO and done, a VTF header only GO, and no arguments print the
		// usage.
		assertEquals("GO\ndone\n", main(file("model.mdl", "IDST0", 64).getPath(), "m.obj", "m.mtl", "m.js"));
		assertEquals("GO\n", main(file("texture.vtf", "VTF\0", 64).getPath()));
		assertTrue(main().startsWith("usage:"));
	}

	@Test
	void refusesFilesTooSmallOrMissing() throws Exception {
		MDL mdl = new MDL();
		mdl.setFilename(file("small.mdl", "IDST", 24).getPath());
		// Twenty-four bytes are refused, while twenty-five below are accepted.
		assertFalse(mdl.importAll());
		mdl.setFilename(new File(folder, "missing.mdl").getPath());
		// A missing file is refused rather than throwing.
		assertFalse(mdl.importAll());
		mdl.setFilename(file("large.mdl", "IDST", 25).getPath());
		assertTrue(mdl.importAll());
	}
}
