/*
 * Writes MapBuilder output to a map file, imports it with BSP and, in convert, exports it as OBJ
 * and MTL through a Scripter before reading the text back. imports reports only whether import
 * succeeds, while convert requires success and returns the OBJ text followed by the MTL text. The
 * tests cover maps that import must refuse, faces dropped by flags, by edge count or by a tools
 * texture, cleanup of texture names, and surfedges walked backwards.
 */
package com.evtevia.lib.sourceengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtevia.MapBuilder;
import com.evtevia.lib.softimage.Scripter;
import com.evtevia.lib.wavefront.OBJ;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * No filename cache is loaded here, so every material gets its no_texture placeholder.
 */
class BSPTest {

	@TempDir
	File folder;

	boolean imports(byte[] bytes) throws Exception {
		// Each call overwrites the same map file.
		File file = Files.write(new File(folder, "map.bsp").toPath(), bytes).toFile();
		BSP bsp = new BSP();
		bsp.setFilename(file.getPath());
		return bsp.importAll();
	}

	/** Imports and converts the map; returns the OBJ file followed by the MTL file. */
	String convert(MapBuilder map) throws Exception {
		BSP bsp = new BSP();
		bsp.setFilename(map.write(new File(folder, "map.bsp")).getPath());
		assertTrue(bsp.importAll());
		OBJ obj = new OBJ();
		bsp.convertToWavefront(obj);
		Scripter scripter = new Scripter(new File(folder, "map.js").getPath());
		obj.exportToFile(new File(folder, "map.obj").getPath(), new File(folder, "map.mtl").getPath(), scripter);
		scripter.close();
		return Files.readString(new File(folder, "map.obj").toPath()) + Files.readString(new File(folder, "map.mtl").toPath());
	}

	static long faces(String obj) {
		return obj.lines().filter(l -> l.startsWith("f ")).count();
	}

	static MapBuilder triangle(String texture, int flags) {
		MapBuilder b = new MapBuilder();
		return b.polygon(b.texinfo(b.texture(texture), flags), 0, 0, 0, 64, 0, 0, 0, 64, 0);
	}

	@Test
	void importRefusesBrokenMaps() throws Exception {
		assertTrue(imports(triangle("brick/wall", 0).build()));

		byte[] notVbsp = triangle("brick/wall", 0).build();
		// Changing the first magic byte alone must make import fail.
		notVbsp[0] = 'X';
		assertFalse(imports(notVbsp));

		// An entity lump beginning with the bytes LZMA must be refused.
		assertFalse(imports(triangle("brick/wall", 0).entities("LZMA compressed").build()));

		MapBuilder edgeToNoVertex = triangle("brick/wall", 0);
		// The triangle has vertices 0 to 2, so vertex 3 does not exist.
		edgeToNoVertex.edge(0, 3);
		assertFalse(imports(edgeToNoVertex.build()));

		MapBuilder surfedgeToNoEdge = triangle("brick/wall", 0);
		// Only edges 0 to 2 exist, so edge 3 walked backwards points past the end.
		surfedgeToNoEdge.surfedge(-3);
		assertFalse(imports(surfedgeToNoEdge.build()));

		MapBuilder faceToNoTexinfo = triangle("brick/wall", 0);
		// Only texinfo 0 exists.
		faceToNoTexinfo.face(0, 3, 1);
		assertFalse(imports(faceToNoTexinfo.build()));

		MapBuilder texinfoToNoTexdata = triangle("brick/wall", 0);
		// Only texdata 0 exists.
		texinfoToNoTexdata.texinfo(1, 0);
		assertFalse(imports(texinfoToNoTexdata.build()));
	}

	@ParameterizedTest
	@CsvSource({ "0, 1", "2, 0", "4, 0", "128, 0", "256, 0", "512, 0", "1024, 1" })
	void skipsFacesByTheirFlags(int flags, long kept) throws Exception {
		assertEquals(kept, faces(convert(triangle("brick/wall", flags))));
	}

	@Test
	void skipsFacesWithFewerThanThreeEdgesAndToolsTextures() throws Exception {
		MapBuilder b = triangle("brick/wall", 0);
		// This face reuses surfedges 0 and 1 with only two edges.
		b.face(0, 2, b.texinfo(b.texture("brick/twoedges"), 0));
		// The upper-case TOOLS prefix must still be recognised.
		b.polygon(b.texinfo(b.texture("TOOLS/toolsclip"), 0), 0, 0, 0, 64, 0, 0, 0, 64, 0);
		String converted = convert(b);
		assertEquals(1, faces(converted));
		assertFalse(converted.contains("twoedges"));
		assertFalse(converted.contains("tools"));
	}

	@Test
	void stripsTheMapPrefixAndPositionFromTextureNames() throws Exception {
		String converted = convert(triangle("maps/de_test/brick/wall01_-128_256_64", 0));
		// The maps/de_test/ prefix and the _-128_256_64 suffix are gone, and without a cache the
		// name gets the no_texture- prefix.
		assertTrue(converted.contains("map_Kd no_texture-brick/wall01.tga\r\n"));
	}

	@Test
	void walksANegativeSurfedgeBackwards() throws Exception {
		MapBuilder b = new MapBuilder();
		int texinfo = b.texinfo(b.texture("brick/wall"), 0);
		b.vertex(0, 0, 0);
		b.vertex(64, 0, 0);
		b.vertex(0, 64, 0);
		b.edge(0, 1);
		b.edge(1, 2);
		b.edge(0, 2);
		b.surfedge(0);
		b.surfedge(1);
		// Edge 2 is stored from vertex 0 to 2; as -2 it is walked from 2 to 0, so the face visits
		// vertices 0, 1, 2 in order.
		b.surfedge(-2);
		b.face(0, 3, texinfo);
		// The leading newline and "v " skip the vn and vt lines.
		Matcher vertices = Pattern.compile("\nv (\\S+) (\\S+) (\\S+)").matcher(convert(b));
		StringBuilder walked = new StringBuilder();
		while (vertices.find()) walked.append(Arrays.asList(vertices.group(1), vertices.group(2), vertices.group(3)));
		assertEquals("[0.000000, 0.000000, 0.000000][64.000000, 0.000000, 0.000000][0.000000, 64.000000, 0.000000]",
				walked.toString());
	}
}
