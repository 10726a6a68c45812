/*
 * Texture data: the reflecty vector, a name reference, and the width, height, view width and view
 * height.
 */
package com.evtevia.lib.sourceengine.structBSP;

public class TexdataEntry {
	public VertexEntry reflecty;
	public TexdataStringTableEntry nameref; 
	public long width; 
	public long height; 
	public long viewwidth;  
	public long viewheight;
}
