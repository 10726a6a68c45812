/*
 * Fills an OBJ directly from flat lists of five values per vertex (x, y, z, u, v) and materials
 * that hold only a TGA path, exports it with a Scripter, and reads back the OBJ text and then the
 * MTL text, divided by a "MTL" line. The tests check that each vertex gets its face's normal, that
 * faces with the same texture share one group, and how a material whose path starts with
 * no_texture- is named in both files.
 */
package com.evtevia.lib.wavefront;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtevia.lib.softimage.Scripter;
import com.evtevia.lib.sourceengine.structBSP.MaterialCacheEntry;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OBJTest {

	@TempDir
	File folder;

	static MaterialCacheEntry material(String tga) {
		MaterialCacheEntry m = new MaterialCacheEntry();
		m.tgaFile = tga;
		return m;
	}

	/**
	 * Five doubles per vertex: x, y, z, u, v.
	 */
	static ArrayList<Double> points(double... xyzuv) {
		ArrayList<Double> list = new ArrayList<Double>();
		for (double d : xyzuv) list.add(d);
		return list;
	}

	/** Returns the OBJ file, then the MTL file, as the export writes them. */
	String export(OBJ obj) throws Exception {
		Scripter scripter = new Scripter(new File(folder, "x.js").getPath());
		obj.exportToFile(new File(folder, "x.obj").getPath(), new File(folder, "x.mtl").getPath(), scripter);
		scripter.close();
		return Files.readString(new File(folder, "x.obj").toPath()) + "MTL\r\n" + Files.readString(new File(folder, "x.mtl").toPath());
	}

	@Test
	void givesEachVertexItsFaceNormal() throws Exception {
		OBJ obj = new OBJ();
		obj.addFaceByListXYZUVVertices(points(1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0), material("a.tga"));
		// This face's edges are only 0.01 long, yet its normal must still come out as unit length,
		// (0, -1, 0).
		obj.addFaceByListXYZUVVertices(points(0, 0, 0, 0, 0, 0.01, 0, 0, 0, 0, 0, 0.01, 0, 0, 0), material("a.tga"));
		String exported = export(obj);
		// Splitting gives one more piece than there are matches, hence the minus one; each face
		// must give three normals.
		assertEquals(3, exported.split("vn -0.000000 -0.000000 1.000000 ").length - 1);
		assertEquals(3, exported.split("vn 0.000000 -1.000000 0.000000 ").length - 1);
	}

	@Test
	void groupsTheFacesOfOneTexture() throws Exception {
		OBJ obj = new OBJ();
		ArrayList<Double> triangle = points(0, 0, 0, 0, 0, 64, 0, 0, 1, 0, 0, 64, 0, 0, 1);
		obj.addFaceByListXYZUVVertices(triangle, material("c:\\game\\wall.tga"));
		obj.addFaceByListXYZUVVertices(triangle, material("c:\\game\\floor.tga"));
		// Two wall faces with a floor face between them must still land in one group.
		obj.addFaceByListXYZUVVertices(triangle, material("c:\\game\\wall.tga"));
		String exported = export(obj);
		String[] groups = exported.split("MTL")[0].split("\ng ");
		// The text before the first group plus the two groups make three pieces.
		assertEquals(3, groups.length);
		assertTrue(groups[1].startsWith("group00001_mat0001\r\nusemtl mat0001\r\n"));
		// The wall group holds two faces, the floor group one.
		assertEquals(Arrays.asList(2, 1), Arrays.asList(groups[1].split("\nf ").length - 1, groups[2].split("\nf ").length - 1));
		// Fixed material values are written, and the backslashes in the texture path become
		// forward slashes.
		assertTrue(exported.contains("newmtl mat0001\r\nKa 0.5 0.5 0.5\r\nKd 0.5 0.5 0.5\r\nKs 0 0 0\r\nd 1\r\nNs 25\r\n"
				+ "map_Ka c:/game/wall.tga\r\nmap_Kd c:/game/wall.tga\r\n"));
	}

	@Test
	void namesAnUnknownMaterialAlikeInObjAndMtl() throws Exception {
		OBJ obj = new OBJ();
		obj.addFaceByListXYZUVVertices(points(0, 0, 0, 0, 0, 64, 0, 0, 1, 0, 0, 64, 0, 0, 1),
				material("no_texture-brick\\old/wall.tga"));
		String exported = export(obj);
		assertTrue(exported.contains("usemtl unknown_mat0002-no_texture-brick_old_wall.tga\r\n"));
		assertTrue(exported.contains("newmtl unknown_mat0002-no_texture-brick_old_wall.tga\r\n"));
		assertTrue(exported.contains("map_Kd no_texture-brick/old/wall.tga\r\n"));
	}
}
