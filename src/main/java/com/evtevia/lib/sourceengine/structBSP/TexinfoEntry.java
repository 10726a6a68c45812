/*
 * Texture and lightmap S and T vectors, each stored as a VertexEntry, plus surface flags and the
 * linked texture data.
 */
package com.evtevia.lib.sourceengine.structBSP;

public class TexinfoEntry {
	public VertexEntry texureVectorS;
	public VertexEntry texureVectorT;
	public VertexEntry lightmapVectorS;
	public VertexEntry lightmapVectorT;
	public long flags; //SURF_ Flags
	public TexdataEntry texdata;
}
