/*
 * A point with x, y and z, texture coordinates u and v, and an offset, all floats that default to
 * 0. The long constructor and setOffset take raw 32-bit float patterns rather than numeric values.
 */
package com.evtevia.lib.sourceengine.structBSP;

public class VertexEntry {
	public float x	=	0;
	public float y	=	0;
	public float z	=	0;
	public float u	=	0;
	public float v	=	0;
	public float offset	=	0;
	
	public VertexEntry() {
		
	}
	
	public VertexEntry(float X, float Y, float Z) {
		this.x	=	X;
		this.y	=	Y;
		this.z	=	Z;
	}
	
	/**
	 * Reads the low 32 bits of each long as an IEEE 754 float bit pattern, so 0x3F800000 gives
	 * 1.0f. Higher bits are dropped.
	 */
	public VertexEntry(long binX, long binY, long binZ) {
		this.x	=	Float.intBitsToFloat((int)(0xFFFFFFFFL & binX));
		this.y	=	Float.intBitsToFloat((int)(0xFFFFFFFFL & binY));
		this.z	=	Float.intBitsToFloat((int)(0xFFFFFFFFL & binZ));
	}
	
	public void setOffset(long binOffset) {
		this.offset	=	Float.intBitsToFloat((int)(0xFFFFFFFFL & binOffset));
	}
}
