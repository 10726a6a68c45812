/*
 * Links a material name to its image file and bumpmap file.
 */
package com.evtevia.lib.sourceengine.structBSP;

public class MaterialCacheEntry {
	public String materialName;
	public String tgaFile;
	public String bumpmapFile;
}
