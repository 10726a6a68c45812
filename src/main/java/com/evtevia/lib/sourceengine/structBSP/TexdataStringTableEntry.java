/*
 * Wraps a single reference to the TexdataStringDataEntry that holds a texture name.
 */
package com.evtevia.lib.sourceengine.structBSP;

public class TexdataStringTableEntry {
	public TexdataStringDataEntry texture;
}
