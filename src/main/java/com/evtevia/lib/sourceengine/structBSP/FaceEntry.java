/*
 * Plain data holder for one face: its plane and side, its edges and their count, a backward flag
 * and texture info.
 */
package com.evtevia.lib.sourceengine.structBSP;

public class FaceEntry {
	public int planenum;
	public int side;
	public int onNode;
	public EdgeEntry[] edges;
	public int numedges;
	public boolean numedges_backward			=	false;
	public TexinfoEntry texinfo;
}
