/*
 * Pairs a texture name with an int position.
 */
package com.evtevia.lib.sourceengine.structBSP;

public class TexdataStringDataEntry {
	public int pos;
	public String texturename;
}
