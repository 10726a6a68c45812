/*
 * Holds one material: its texture and optional bump map paths, its generated names, and the faces
 * drawn with it.
 */
package com.evtevia.lib.wavefront.struct;

import java.util.ArrayList;

public class TextureEntry
{
	public boolean isExported=false;
	
	public String texturePath;
	public String materialName;
	
	public String bumpmapPath;
	
	public ArrayList<FaceEntry> facesList = new ArrayList<FaceEntry>(100);
	
	public String unknownMaterialName;
	public boolean unknownMaterial=false;
}
