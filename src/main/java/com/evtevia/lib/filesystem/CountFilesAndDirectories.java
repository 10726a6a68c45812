/*
 * Walks a directory tree depth-first and tallies regular files, directories and other entries
 * without keeping any of them.
 */
package com.evtevia.lib.filesystem;

import java.io.File;

public class CountFilesAndDirectories {
	
	private File startingPoint = null;
	private long countUnknown = 0;
	private long countFiles = 0;
	private long countDirectories = 0;
	
	public CountFilesAndDirectories(String pathname) {
		startingPoint = new File(pathname);
	}

	public CountFilesAndDirectories(File filepath) {
		startingPoint = filepath;
		init();
	}

	private void init() {
		countDirectories = 0;
		countFiles = 0;
	}
	
	/**
	 * A null listFiles (a plain file or an unreadable directory) ends that branch; directories are
	 * counted before being descended.
	 */
	private void scanRecursive(File fromHere) throws Exception {
		if(fromHere == null) return;
		File[] files = fromHere.listFiles();
		if(files == null) return;
		for(int i=0; i<files.length; i++) {
			if(files[i].isFile()) countFiles++;
			else if(files[i].isDirectory())
			{
				countDirectories++;
				scanRecursive(files[i]);
			}
			else countUnknown++;
		}
	}
	
	/**
	 * Nothing resets the counters here, so a second call adds to the previous totals.
	 */
	public void scan() throws Exception {
		scanRecursive(startingPoint);
	}

	public File getStartingPoint() {
		return startingPoint;
	}

	public long getCountFiles() {
		return countFiles;
	}

	public long getCountDirectories() {
		return countDirectories;
	}

	public long getCountUnknown() {
		return countUnknown;
	}

}
