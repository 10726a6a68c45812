/*
 * Converts a BSP map into OBJ/MTL files plus a script written through Scripter that imports them,
 * running on its own thread so the GUI can stay locked meanwhile. run disables the frame's inputs,
 * calls run_inner and re-enables them. run_inner checks the three directory paths and the BSP
 * path. For a directory it converts each .bsp file in it; for a single file it opens a per-map
 * protocol file, loads or builds the shared filename cache, and then drives Scripter, BSP and OBJ
 * in a fixed order that ends with saving and closing the script.
 */
package com.evtevia.bsp2obj;

import com.evtevia.Console;
import com.evtevia.lib.filesystem.CacheFilenames;
import com.evtevia.lib.softimage.Scripter;
import com.evtevia.lib.sourceengine.BSP;
import com.evtevia.lib.wavefront.OBJ;

import java.io.File;

public class TheRunner extends Thread {

	/**
	 * May be null; nested runs in directory mode pass null, so only the outer run toggles the GUI.
	 */
	private MainGUI theFrame = null;
	private String bspFilename = null;
	private String outFilename = null;
	private String tgaFilename = null;
	private String gcfFilename = null;
	/**
	 * Static, so it is shared by every TheRunner in the JVM: the cache is loaded or scanned only
	 * on the first single-file run and reused afterwards, including by each nested directory run.
	 */
	private static CacheFilenames aCache = null;
	
	/**
	 * Paths are stored as given; nothing is checked until run_inner, so a bad path only shows up
	 * as a FAILED line on the console.
	 */
	public TheRunner(String bspFilename, String outFilename, String tgaFilename, String gcfFilename, MainGUI frame) {
		super ();
		this.bspFilename = bspFilename;
		this.outFilename = outFilename;
		this.tgaFilename = tgaFilename;
		this.gcfFilename = gcfFilename;
		this.theFrame = frame;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// run_inner catches every Exception and leaves early failures with plain returns, so
		// activateInputs is reached after success, validation failure and caught exceptions alike.
		if(theFrame != null) theFrame.deactivateInputs();

		run_inner();

		if(theFrame != null) theFrame.activateInputs();
	}

	private void run_inner() {
		try {
		// Closes any protocol file still open from an earlier conversion, so this run's validation
		// output does not go into it; the new file is opened only after the paths pass.
		Console.closeProtocolFile();

		// Start time for the elapsed-milliseconds figure reported at the end.
		long timeStart = System.currentTimeMillis();
		
		Console.println(" BSP2XSI Converter ");
		Console.println("-------------------");
		Console.println("");
		Console.println(" Version 1.0 - initial version");
		Console.println(" Version 1.1 - added bumpmapping, light exponents, directory import");
		Console.println(" Version 1.2 - fixing geometry glitch");
		Console.println("");
			
		Console.print("Testing Output Path - ");
		Console.print(outFilename+" : ");
		// Each of the three paths must be an existing directory; the first that is not ends the
		// run before any output file is created.
		File outpath = new File(outFilename);
		if(! outpath.isDirectory()) {
			Console.println("FAILED ... is not a directory ...");
			return;
		}
		Console.println("looks OK");
		
		Console.print("Testing TGA Path - ");
		Console.print(tgaFilename+" : ");
		File tgapath = new File(tgaFilename);
		if(! tgapath.isDirectory()) {
			Console.println("FAILED ... is not a directory ...");
			return;
		}
		Console.println("looks OK");
		
		Console.print("Testing GCF Path - ");
		Console.print(gcfFilename+" : ");
		File gcfpath = new File(gcfFilename);
		if(! gcfpath.isDirectory()) {
			Console.println("FAILED ... is not a directory ...");
			return;
		}
		Console.println("looks OK");

		Console.print("Testing BSP Mapfile - ");
		Console.print(bspFilename+" : ");
		File bspfile = new File(bspFilename);
		// The BSP path may be either a single map file or a directory of maps.
		if(! bspfile.isFile() && ! bspfile.isDirectory() ) {
			Console.println("FAILED ... is not a file ... or not a directory ...");
			return;
		}

		// Directory mode: entries whose names end in ".bsp" (case-sensitive, so "X.BSP" is
		// skipped) each get a TheRunner with a null frame, called through run() rather than
		// start(), so maps convert one after another on this thread. Subdirectories are not
		// entered, and the directory itself produces no output.
		if (bspfile.isDirectory()) {
			Console.println("detecting Directory");
			Console.println ( "... running BSP2XSI for each BSP ...");
			File[] bspFiles = bspfile.listFiles();
			for(int i=0; i<bspFiles.length; i++) {
				File theFile = bspFiles[i];
				if (theFile.getName().equals(".") || theFile.getName().equals("..")) {
					continue;
				}
				else if(theFile.getName().endsWith(".bsp")) {
					Console.println("Running for "+theFile.getAbsolutePath());
					TheRunner r = new TheRunner(theFile.getAbsolutePath(), outFilename, tgaFilename, gcfFilename, null);
					r.run();
				}
			}
			return;
		}
		
		Console.println("looks OK");

		// Removes everything from the first dot on: "de_dust2.bsp" gives "de_dust2", while
		// "map.v2.bsp" gives "map". The four outputs then become e.g. <out>/bsp2xsi_de_dust2.obj.
		String mapname = bspfile.getName().replaceAll("\\..*$","");
		String protofilename = outpath.getAbsolutePath()+File.separatorChar+"bsp2xsi_"+mapname+".txt";
		String objfilename = outpath.getAbsolutePath()+File.separatorChar+"bsp2xsi_"+mapname+".obj";
		String mtlfilename = outpath.getAbsolutePath()+File.separatorChar+"bsp2xsi_"+mapname+".mtl";
		String xsifilename = outpath.getAbsolutePath()+File.separatorChar+"bsp2xsi_"+mapname+".js";
		// Unlike the other outputs, this scene path does not depend on outFilename; it is used
		// only by saveAs near the end.
		String scnfilename = "S:\\BSP2XSI\\Scenes\\"+mapname+".scn";

		// Opens the per-map protocol file named above; a successful run closes it at the end,
		// otherwise the next run's closeProtocolFile does.
		Console.setProtocolFile(protofilename);

		Console.println("");		
		Console.println(" Summary of all file pathnames");
		Console.println("-------------------------------");
		Console.println(" Protocol Output File : "+protofilename);
		Console.println(" BSP Input File : "+bspfile.getAbsolutePath());
		Console.println(" Mapname : "+mapname);
		Console.println(" OBJ Output File : "+objfilename);
		Console.println(" MTL Output File : "+mtlfilename);
		Console.println(" XSI Output File : "+xsifilename);
		Console.println(" GCF Search Path : "+gcfpath.getAbsolutePath());
		Console.println(" TGA Search Path : "+tgapath.getAbsolutePath());
		Console.println("-------------------------------");
		Console.println("");		


		// creating the cache file of all filenames
		if(aCache == null) {
			Console.print("Creating Filename Cache : ");
			aCache = new CacheFilenames();
			if(! aCache.loadFromFile()) {
				Console.print("cache not found - need rescan the disks ...");
				aCache.scan(tgaFilename);
				aCache.scan(gcfFilename);
			}

			Console.println(" OK");
			Console.print(" - Found "+aCache.getCountDirectories()+" directories with "+aCache.getCountFiles()+" files");
		}
		
			
		// Creating default script buffer/files
		Console.println("");
		Console.println("Starting process ... please wait ...");
		Console.print("Creating base XSI Script ... ");
		// The script is opened before the BSP import, so a file that cannot be created stops the
		// run before any heavy work; the lines after it create a null renamed "map".
		Scripter scripter = new Scripter(xsifilename);
		if(!scripter.isIsValid()) {
			Console.println("FAILED ...");
			return;
		}
		scripter.newScene();
		scripter.println("GetPrim (\"Null\", null, null, null);");
		scripter.println("SetValue (\"null.Name\", \"map\", null);");
		scripter.println("SetValue (\"map.null.size\", 256, null);");
		scripter.println("SetValue (\"map.null.shadow_icon\", 2, null);");
		Console.println("OK");


		// create a new BSP object
		Console.print("Setting up BSP environment ... ");
		BSP bsp = new BSP();
		bsp.setFilename(bspfile.getAbsolutePath());
		bsp.setMaterialTGABasePath(tgapath.getAbsolutePath());
		bsp.setMaterialGCFBasePath(gcfpath.getAbsolutePath());
		Console.println("OK");

		// load/import all BSP things
		Console.println("Starting BSP file import");
		// Import must succeed before conversion; on failure the script is closed and no scene is
		// saved.
		if(! bsp.importAll()) {
			Console.println ( "FAILED to import BSP");
			scripter.close();
			return;
		}
		Console.println ( "Importing BSP file was successfully");
		
		// setup a new OBJ object
		Console.print("Setting up OBJ/MTL exporter BSP join ... ");
		OBJ obj = new OBJ();
		Console.println("OK");
		
		// start convert BSP to OBJ
		Console.println("Starting convertation from BSP to OBJ/MTL");
		// Order matters: convertToWavefront fills obj from the imported data, exportToFile writes
		// OBJ/MTL and is handed the scripter, and exportToXSI then adds lights to the same script.
		bsp.convertToWavefront(obj);

		// write all BSP things out to OBJ/MTL
		Console.println("Writting OBJ/MTL file");
		obj.exportToFile(objfilename, mtlfilename, scripter);

		Console.println("Adding lights into the XSI Script");
		bsp.exportToXSI(scripter);

		Console.println("Removing default light, settim camera culling on and switch to texture decal in viewports");
		// These commands come after everything the exports wrote, so they act on the imported
		// meshes and lights rather than on an empty scene.
		scripter.println("DeleteObj (\"light\");");
		scripter.println("SetValue (\"Camera.camdisp.culbackface\", true, null);");
		scripter.println("ApplyTopoOp (\"InvertPolygon\", \"*.*.*.polymsh\", siUnspecified, siPersistentOperation, null);");
		scripter.println("FrameAll (null, null, null);");
		scripter.println("SetDisplayMode (\"Camera\", \"texturedecal\");");

		Console.println("Rotating the whole map and frame all viewports");
		scripter.println("SelectObj (\"map\", null, null);");
		scripter.println("Rotate (\"map\", -90, 0, 0, siRelative, siGlobal, siObj, siXYZ, null, null, null, null, null, null, null, 0, null);");
		scripter.println("FrameAll (null, null, null);");

		Console.println("Toggle camera visibility and lightcone display");
		scripter.println("SelectObj (\"Camera\", null, null);");
		scripter.println("ToggleVisibility (null, null, null);");
		scripter.println("SelectObj (\"Camera_Interest\", null, null);");
		scripter.println("ToggleVisibility (null, null, null);");
		scripter.println("SetValue (\"Views.ViewA.TopCamera.camvis.attrunselcones\", true, null);");
		scripter.println("SetValue (\"Views.ViewA.TopCamera.camvis.attrselcones\", true, null);");

		// The scene is saved before closing the script, since close ends further writes to it.
		scripter.saveAs(scnfilename);
		Console.println("Closing XSI Script file");
		scripter.close();
		
		long timeEnd = System.currentTimeMillis();
		
		Console.println("");		
		Console.println(" DONE");
		Console.println("");		
		Console.println("Time for Convert : "+(timeEnd-timeStart)+" Milliseconds ...");
		Console.println("");		
		Console.println("Start XSI and run the script "+xsifilename);
		Console.println(" that import anything for you and setup the environment");
		Console.println("");
		Console.println("Have Fun");
		
		Console.closeProtocolFile();
		} catch(Exception e) {e.printStackTrace();}
	}
}
