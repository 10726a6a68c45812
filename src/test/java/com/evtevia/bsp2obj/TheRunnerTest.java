/*
 * Runs TheRunner directly, without a window, on maps built by MapBuilder and checks the OBJ, MTL,
 * script and protocol files it writes. searchPaths sets up one home folder for all tests, with a
 * material file under the gcf path and the textures it names under the tga path. Each map has one
 * textured quad, one triangle whose texture exists nowhere, and a point, a spot and an environment
 * light. The filename cache is written into the shared home, so a test may find a cache left by an
 * earlier one.
 */
package com.evtevia.bsp2obj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtevia.MapBuilder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TheRunnerTest {

	@TempDir
	static Path home;
	static File tga, gcf;

	@BeforeAll
	static void searchPaths() throws Exception {
		// This must happen before any conversion so the cache file is written inside the temporary
		// home.
		System.setProperty("user.home", home.toString());
		tga = Files.createDirectories(home.resolve("tga/materials/brick")).toFile();
		gcf = Files.createDirectories(home.resolve("gcf/materials/brick")).toFile();
		// The material file names a base texture and a bump map, but the TGA files exist only
		// under the tga tree, so both search paths are needed.
		Files.writeString(new File(gcf, "wall01.vmt").toPath(),
				"\"LightmappedGeneric\"\n{\n\t\"$basetexture\" \"brick/wall01\"\n\t\"$bumpmap\"\t\t\"brick/wall01_normal\"\n}\n");
		Files.writeString(new File(tga, "wall01.tga").toPath(), "tga");
		Files.writeString(new File(tga, "wall01_normal.tga").toPath(), "tga");
		// The runner gets the roots of both trees, not the brick folders.
		tga = home.resolve("tga").toFile();
		gcf = home.resolve("gcf").toFile();
	}

	static File map(File folder, String name) throws Exception {
		MapBuilder b = new MapBuilder().entities(
				"{\n\"origin\" \"0 0 64\"\n\"classname\" \"light\"\n\"_light\" \"255 255 255 200\"\n}\n"
				+ "{\n\"classname\" \"light_spot\"\n\"origin\" \"64 0 64\"\n\"_light\" \"255 128 0 200\"\n"
				+ "\"angles\" \"-90 0 0\"\n\"_cone\" \"45\"\n\"_exponent\" \"1\"\n}\n"
				+ "{\n\"origin\" \"0 0 0\"\n\"classname\" \"light_environment\"\n\"_light\" \"255 255 255 200\"\n"
				+ "\"_ambient\" \"128 128 128 100\"\n\"angles\" \"0 0 0\"\n}\n");
		// The name is upper case while the files are lower case, so the map_Kd and map_bump checks
		// rely on the lookup ignoring case.
		int brick = b.texinfo(b.texture("BRICK/WALL01"), 0);
		int missing = b.texinfo(b.texture("missing/nothing"), 0);
		// The quad's vertices are 1 to 4 and the triangle's 5 to 7 in the OBJ, matching the face
		// lines checked below.
		b.polygon(brick, 0, 0, 0, 64, 0, 0, 64, 64, 0, 0, 64, 0);
		b.polygon(missing, 0, 0, 0, 0, 64, 0, 0, 64, 64);
		return b.write(new File(folder, name + ".bsp"));
	}

	static void run(File bsp, File out) {
		// run is called directly, so the conversion has finished when this returns.
		new TheRunner(bsp.getPath(), out.getPath(), tga.getPath(), gcf.getPath(), null).run();
	}

	static String read(File out, String name) throws Exception {
		return Files.readString(new File(out, name).toPath());
	}

	@Test
	void convertsAMapIntoObjMtlScriptAndProtocol(@TempDir File out) throws Exception {
		run(map(out, "de_test"), out);

		String obj = read(out, "bsp2xsi_de_test.obj");
		assertTrue(obj.startsWith("mtllib bsp2xsi_de_test.mtl"));
		assertTrue(obj.contains("g group00001_mat0001\r\nusemtl mat0001"));
		assertTrue(obj.contains("g group00002_mat0002\r\nusemtl unknown_mat0003-no_texture-missing_nothing.tga"));
		assertTrue(obj.contains("f 1/1/1 2/2/2 3/3/3 4/4/4"));
		assertTrue(obj.contains("f 5/5/5 6/6/6 7/7/7"));

		String mtl = read(out, "bsp2xsi_de_test.mtl");
		// The MTL is expected to hold forward slashes even where the platform path uses
		// backslashes.
		String wall = new File(tga, "materials/brick/wall01").getAbsolutePath().replace('\\', '/');
		assertTrue(mtl.contains("newmtl mat0001\r\n"));
		assertTrue(mtl.contains("map_Kd " + wall + ".tga\r\n"));
		assertTrue(mtl.contains("map_bump " + wall + "_normal.tga\r\n"));
		assertTrue(mtl.contains("newmtl unknown_mat0003-no_texture-missing_nothing.tga\r\nKa"));
		assertTrue(mtl.contains("map_Kd no_texture-missing/nothing.tga"));

		String js = read(out, "bsp2xsi_de_test.js");
		assertTrue(js.startsWith("NewScene (null, null);"));
		assertTrue(js.contains("ObjImport (\"" + new File(out, "bsp2xsi_de_test.obj").getAbsolutePath()));
		assertTrue(js.contains("SetValue (\"Point.Name\", \"lightpoint_0001\", null);"));
		assertTrue(js.contains("SetValue (\"Spot_Root.Name\", \"lightspot_0002\", null);"));
		assertTrue(js.contains("Translate (\"lightspot_0002\", 64.00000,0.00000,64.00000,siRelative"));
		assertTrue(js.contains("SetValue (\"Scene_Root.AmbientLighting.ambience.red\", 0.19685, null);"));
		assertTrue(js.contains("GetPrimLight (\"Infinite.Preset\", \"lightenvironment_0003\""));
		assertTrue(js.contains("SaveSceneAs (\"S:/BSP2XSI/Scenes/de_test.scn\", null);"));

		String protocol = read(out, "bsp2xsi_de_test.txt");
		assertTrue(protocol.contains(" - Found : " + new File(gcf, "materials/brick/wall01.vmt").getAbsolutePath()));
		assertTrue(protocol.contains(" DONE"));
	}

	@Test
	void convertsEveryMapOfAFolder(@TempDir File maps, @TempDir File out) throws Exception {
		map(maps, "first");
		map(maps, "second");
		// Only the two maps are converted; notes.txt gives no output.
		Files.writeString(new File(maps, "notes.txt").toPath(), "not a map");
		run(maps, out);
		assertTrue(read(out, "bsp2xsi_first.txt").contains(" DONE"));
		assertTrue(read(out, "bsp2xsi_second.txt").contains(" DONE"));
		// Two maps times four outputs (.obj, .mtl, .js and .txt) give the eight entries.
		assertEquals(8, out.list().length);
	}

	@Test
	void writesNothingWhenTheOutputIsNoFolder(@TempDir File folder) throws Exception {
		File bsp = map(folder, "de_test");
		// Neither a missing folder nor an existing file as output may produce any file, so only
		// the map is left.
		run(bsp, new File(folder, "no_such_folder"));
		run(bsp, bsp);
		assertEquals(1, folder.list().length);
	}

	@Test
	void firstConversionWritesTheFilenameCache(@TempDir File out) throws Exception {
		run(map(out, "de_cache"), out);
		// The first conversion writes the cache into the redirected home.
		assertTrue(new File(home.toFile(), "BSP2XSI.cache").isFile());
		assertFalse(read(out, "bsp2xsi_de_cache.txt").contains("FAILED"));
	}
}
