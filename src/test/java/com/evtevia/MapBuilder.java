/*
 * Builds a version 20 VBSP file in memory: each lump is a byte stream indexed by lump number,
 * filled by little-endian appends, and build lays out a 64-entry header followed by the non-empty
 * lumps. The helpers return record indexes computed as lump size divided by record size, so a
 * caller feeds texture into texinfo and texinfo into face or polygon. polygon adds vertices,
 * edges, surfedges and a face in one step. Nothing is checked, so tests can also append records
 * that point at missing entries.
 */
package com.evtevia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Builds a small version 20 VBSP map in memory, lump by lump, for the tests.
 */
public class MapBuilder {

	/**
	 * Lumps 0 to 63; a lump that is never written stays null and gets offset 0 and length 0 in the
	 * header.
	 */
	private final ByteArrayOutputStream[] lumps = new ByteArrayOutputStream[64];
	/**
	 * For example, two 12-byte vertices leave 24 bytes in lump 3, giving a count of 2.
	 */
	private int count(int lump, int size) { return lump(lump).size() / size; }

	private ByteArrayOutputStream lump(int n) {
		if (lumps[n] == null) lumps[n] = new ByteArrayOutputStream();
		return lumps[n];
	}

	private void put(int n, Object... values) {
		// Four bytes are allocated per value, but a Short takes only two, so just b.position()
		// bytes are written. Two shorts fill 4 of 8 bytes. Any value other than a Float or Short
		// must be an Integer, or the cast throws.
		ByteBuffer b = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (Object v : values) {
			if (v instanceof Float) b.putFloat((Float) v);
			else if (v instanceof Short) b.putShort((Short) v);
			else b.putInt((Integer) v);
		}
		lump(n).write(b.array(), 0, b.position());
	}

	public MapBuilder entities(String text) {
		// Each call appends another null-terminated block to the entity lump.
		lump(0).writeBytes((text + "\0").getBytes(StandardCharsets.ISO_8859_1));
		return this;
	}

	public void vertex(float x, float y, float z) {
		put(3, x, y, z);
	}

	public int edge(int start, int end) {
		put(12, (short) start, (short) end);
		// An edge is two shorts, 4 bytes, so the new edge's index is the count minus one.
		return count(12, 4) - 1;
	}

	public void surfedge(int edge) {
		put(13, edge);
	}

	/** Adds the name to the string data and table, and a 128x128 texdata entry for it. */
	public int texture(String name) {
		// The name's offset in lump 43 is stored in the table before the name is appended;
		// "brick/wall" plus its null byte starts the next name at 11.
		put(44, lump(43).size());
		lump(43).writeBytes((name + "\0").getBytes(StandardCharsets.ISO_8859_1));
		// Eight ints make a 32-byte record: three zero floats, the string table index, then 128
		// four times.
		put(2, 0f, 0f, 0f, count(44, 4) - 1, 128, 128, 128, 128);
		return count(2, 32) - 1;
	}

	/** Texture vectors S=(1,0,0) and T=(0,1,0), no offsets. */
	public int texinfo(int texdata, int flags) {
		// Eighteen values of 4 bytes make the 72-byte record: S row, T row, eight zeros, flags and
		// texdata index.
		put(6, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, flags, texdata);
		return count(6, 72) - 1;
	}

	public void face(int firstSurfedge, int numEdges, int texinfo) {
		put(7, (short) 0, (short) 0, firstSurfedge, (short) numEdges, (short) texinfo);
		// The five fields take 12 bytes; the 44 zero bytes complete a 56-byte face record.
		lump(7).writeBytes(new byte[44]);
	}

	/** A face through the given points, each an x, y, z triple, with an edge from each to the next. */
	public MapBuilder polygon(int texinfo, float... xyz) {
		int n = xyz.length / 3;
		int first = count(3, 12);
		int firstSurfedge = count(13, 4);
		for (int i = 0; i < n; i++) vertex(xyz[i * 3], xyz[i * 3 + 1], xyz[i * 3 + 2]);
		// The modulo closes the loop: a triangle gets edges 0 to 1, 1 to 2 and 2 to 0, counted
		// from first.
		for (int i = 0; i < n; i++) surfedge(edge(first + i, first + (i + 1) % n));
		face(firstSurfedge, n, texinfo);
		return this;
	}

	public byte[] build() {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// Magic and version take 8 bytes, and each of the 64 entries 16, so the header is 1032
		// bytes.
		ByteBuffer header = ByteBuffer.allocate(8 + 64 * 16).order(ByteOrder.LITTLE_ENDIAN);
		header.put("VBSP".getBytes(StandardCharsets.ISO_8859_1)).putInt(20);
		for (int n = 0; n < 64; n++) {
			int length = lumps[n] == null ? 0 : lumps[n].size();
			// Offsets count from the file start, so the first non-empty lump begins at 1032.
			header.putInt(length == 0 ? 0 : header.capacity() + data.size()).putInt(length).putInt(0).putInt(0);
			if (length > 0) data.writeBytes(lumps[n].toByteArray());
		}
		data.writeBytes(new byte[16]);
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.writeBytes(header.array());
		all.writeBytes(data.toByteArray());
		return all.toByteArray();
	}

	public File write(File file) throws Exception {
		Files.write(file.toPath(), build());
		return file;
	}
}
