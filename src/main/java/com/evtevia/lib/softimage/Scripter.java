/*
 * Writes a text script of scene-building commands to a file, one command per line. The constructor
 * deletes and recreates the target file and opens a writer. If that fails, the instance stays
 * invalid and every write and close quietly does nothing. The helper methods build command strings
 * from material names and paths and pass each one through println. println flushes after every
 * line, so the file holds all output written so far even if close is never reached.
 */
package com.evtevia.lib.softimage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class Scripter {

	private String fileName;
	private File file;
	private OutputStreamWriter writer;
	/**
	 * Set only when createFile succeeds, and checked first by close and println.
	 */
	private boolean isValid = false;

	public Scripter(String filename) {
		if (createFile(filename)) {
			this.isValid = true;
		}
	}

	/**
	 * Flushes and closes the writer. Errors are printed, not thrown.
	 */
	public void close() {
		if (!isIsValid()) {
			return;
		}
		try {
			writer.flush();
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	public void println(String x) {
		if (!isIsValid()) {
			return;
		}
		try {
			// Adds CR LF explicitly, so line endings do not depend on the platform.
			writer.write(x+"\r\n");
			writer.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	public void newScene() {
		println("NewScene (null, null);");
	}
	
	public void materialJoinTextureToAmbient(String materialName) {
		// Connects the material's image texture to the ambient port, then replaces the Phong
		// shader with a Lambert preset. materialMakeNormalMap addresses the Lambert node by name,
		// so this is expected to run first for the same material.
		println("SIConnectShaderToCnxPoint (\"Sources.Materials.DefaultLib."+materialName+".txt2d-image-explicit\", \"Sources.Materials.DefaultLib."+materialName+".Phong.ambient\", false);");
		println("ReplaceShaderWithPreset(\"Sources.Materials.DefaultLib."+materialName+".Phong\", \"$XSI_DSPRESETS\\\\Shaders\\\\Material\\\\Lambert.Preset\");");
	}
	
	public void saveAs(String filename) {
		// Turns backslashes into forward slashes, so C:\scenes\a.scn is written as
		// C:/scenes/a.scn. In the regex, "\\\\" matches a single backslash.
		println("SaveSceneAs (\""+filename.replaceAll("\\\\", "/")+"\", null);");
	}
	
	public void materialMakeNormalMap(String materialName, String normalMap) {
		//apply the normalmap as image clip
		println("SICreateImageClip(\""+normalMap.replaceAll("\\\\", "/")+"\", \"bump" + materialName + "\", null);");
		//create a normal map shader
		println("CreateShaderFromPreset(\"$XSI_DSPRESETS\\\\Shaders\\\\Texture\\\\Bump\\\\XSINormalMap2.Preset\", \"Sources.Materials.DefaultLib."+materialName+"\", null);");
		//apply the image clip to the normal map
		println("SIConnectShaderToCnxPoint(\"Clips.bump" + materialName + "\", \"Sources.Materials.DefaultLib."+materialName+".XSINormalMap2.Map\", false);");
		//set some normal map options
		println("SetInstanceDataValue(null, \"Sources.Materials.DefaultLib."+materialName+".XSINormalMap2.tspaceid\", \"Texture_Projection\");");
		//some more options
		println("SelectObjectsUsingMaterial(\"Sources.Materials.DefaultLib."+materialName+"\");");
		// Works on the objects selected by the line above, so that selection must come first.
		println("CreateVertexColorSupport(null, null);");
		println("SetInstanceDataValue(null, \"Sources.Materials.DefaultLib."+materialName+".XSINormalMap2.Tangents\", \"Vertex_Color\");");
		println("SetValue(\"Sources.Materials.DefaultLib."+materialName+".TextureSel\", 2, null);");
		println("SetValue(\"Sources.Materials.DefaultLib."+materialName+".TrackedShader\", \"txt2d-image-explicit\", null);");
		//shader fixes
		println("CreateShaderFromPreset(\"$XSI_DSPRESETS\\\\Shaders\\\\Texture\\\\Math\\\\Vector_math_vector.Preset\", \"Sources.Materials.DefaultLib."+materialName+"\", null);");
		// The vector math node takes the normal map output and, with mode 2 and input2 set to 10
		// on x, y and z, feeds the Lambert bump port.
		println("SIConnectShaderToCnxPoint(\"Sources.Materials.DefaultLib."+materialName+".XSINormalMap2\", \"Sources.Materials.DefaultLib."+materialName+".Vector_math_vector.vector_input1\", false);");
		println("SetValue(\"Sources.Materials.DefaultLib."+materialName+".Vector_math_vector.mode\", 2, null);");
		println("SetValue(\"Sources.Materials.DefaultLib."+materialName+".Vector_math_vector.vector_input2.x\", 10, null);");
		println("SetValue(\"Sources.Materials.DefaultLib."+materialName+".Vector_math_vector.vector_input2.y\", 10, null);");
		println("SetValue(\"Sources.Materials.DefaultLib."+materialName+".Vector_math_vector.vector_input2.z\", 10, null);");
		println("SIConnectShaderToCnxPoint(\"Sources.Materials.DefaultLib."+materialName+".Vector_math_vector\", \"Sources.Materials.DefaultLib."+materialName+".Lambert.bump\", false);");
		
		//add a bumpmap shader and connect it with the lambert shader
		println("CreateShaderFromPreset(\"$XSI_DSPRESETS\\\\Shaders\\\\Texture\\\\Bump\\\\Bumpmap.Preset\", \"Sources.Materials.DefaultLib."+materialName+"\", null);");
		// The same image clip made at the top of the method also drives the bumpmap shader. Its
		// output is then connected to the same Lambert bump port.
		println("SIConnectShaderToCnxPoint(\"Clips.bump" + materialName + "\", \"Sources.Materials.DefaultLib."+materialName+".Bumpmap.input\", false);");
		println("SetValue(\"Sources.Materials.DefaultLib."+materialName+".Bumpmap.scale\", 1, null);");
		println("SIConnectShaderToCnxPoint(\"Sources.Materials.DefaultLib."+materialName+".Bumpmap\", \"Sources.Materials.DefaultLib."+materialName+".Lambert.bump\", false);");
		
		// Removes the clip named noIcon_pic from this material's shader tree.
		println("DisconnectAndDeleteOrUnnestShaders(\"Clips.noIcon_pic\", \"Sources.Materials.DefaultLib."+materialName+"\");");
		
		//deselect all things
		println("DeselectAll();");
	}
	
	public void importOBJ(String filename) {
		// Unlike saveAs, this doubles each backslash: the regex matches one backslash and the
		// replacement writes two. So C:\m.obj becomes C:\\m.obj inside the quoted script string.
		println("ObjImport (\""+filename.replaceAll("\\\\", "\\\\\\\\")+"\", 1, 0, true, true, false, true);");
	}
	
	public void moveNode(String objectToMove, String rootNode) {
		// Copies the named object under rootNode.
		println("CopyPaste (\""+objectToMove+"\", null, \""+rootNode+"\", 1);");
	}
	
	private boolean createFile(String filename) {
		try {
			fileName = filename;
			file = new File(fileName);
			// Deleting first makes the script start empty. The result is ignored, so a missing
			// file is fine.
			file.delete();
			file.createNewFile();
			// The writer uses the platform's default charset.
			writer = new OutputStreamWriter(new FileOutputStream(file));
			return true;
		} catch (Exception e) {
			// On any failure isValid stays false, which turns the other methods into no-ops.
			e.printStackTrace();
		}
		return false;
	}

	public boolean isIsValid() {
		return isValid;
	}

}
