/*
 * Command-line entry point: main reads the MDL path and the optional OBJ, MTL and script paths
 * into fields, then go() loads the MDL through MDL.importAll and returns early if that reports
 * failure.
 */
package com.evtevia.mdl2obj;

import com.evtevia.lib.sourceengine.MDL;

public class Main
{
	private String filenameXSIScript=null;
	private String filenameOBJ=null;
	private String filenameMTL=null;
	
	private String filenameMDL=null;
	
	private MDL mdl=null;
	
	public void setMDLfile(String x) { this.filenameMDL=x; }
	public void setOBJfile(String x) { this.filenameOBJ=x; }
	public void setMTLfile(String x) { this.filenameMTL=x; }
	public void setXSIScriptfile(String x) { this.filenameXSIScript=x; }
	
	public void go()
	{
		System.out.println("GO");
		
		this.mdl = new MDL();
		
		this.mdl.setFilename(this.filenameMDL);
		if (!this.mdl.importAll()) return;
		
		System.out.println("done");
	}

	public static void main(String[] args)
	{
		// The MDL path is required; without it the usage line is printed and nothing else runs.
		if (args.length < 1)
		{
			System.out.println("usage: java -cp <jar> com.evtevia.mdl2obj.Main <file.mdl> [<file.obj> <file.mtl> <script.js>]");
			return;
		}
		Main main = new Main();
		main.setMDLfile(args[0]);
		// The later arguments are positional, so a script path can only be given after both the
		// OBJ and MTL paths.
		if (args.length > 1) main.setOBJfile(args[1]);
		if (args.length > 2) main.setMTLfile(args[2]);
		if (args.length > 3) main.setXSIScriptfile(args[3]);
		main.go();
	}

}
