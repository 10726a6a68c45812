/*
 * Keeps an in-memory, case-insensitive index of every file under given directory trees and
 * persists it to BSP2XSI.cache in the user's home directory. An instance either reloads that file
 * or scans directories and rewrites it. The parallel static lists it fills are then queried
 * through the static lookups by bare file name or by path suffix, so callers need no instance once
 * one has been built.
 */
package com.evtevia.lib.filesystem;

import com.evtevia.Console;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class CacheFilenames {
	
	private File startingPoint = null;
	private long countUnknown = 0;
	private long countFiles = 0;
	private long countDirectories = 0;
	/**
	 * The three lists are parallel: index i in each refers to the same file. They are static, so
	 * all instances and the static lookups share them.
	 */
	private static ArrayList<File> cacheMappingFiles = null;
	private static ArrayList<String> cacheMappingFilesLowercaseName = null;
	private static ArrayList<String> cacheMappingFilesLowercasePath = null;
	
	public CacheFilenames() {
		init();
	}

	/**
	 * Reallocates the static lists, so constructing another instance discards any index an earlier
	 * one built.
	 */
	private void init() {
		countDirectories = 0;
		countFiles = 0;
		cacheMappingFiles = new ArrayList<File>(20000);
		cacheMappingFilesLowercaseName = new ArrayList<String>(20000);
		cacheMappingFilesLowercasePath = new ArrayList<String>(20000);
	}
	
	/**
	 * Files are counted and added to all three lists; directories are counted and descended
	 * depth-first; anything else only raises countUnknown. A null listFiles (not a directory, or
	 * unreadable) ends that branch quietly.
	 */
	private void scanRecursive(File fromHere) throws Exception {
		if(fromHere == null) return;
		File[] files = fromHere.listFiles();
		if(files == null) return;
		for(int i=0; i<files.length; i++) {
			if(files[i].isFile()) {
				countFiles++;
				cacheMappingFiles.add(files[i]);
				cacheMappingFilesLowercaseName.add(files[i].getName().toLowerCase());
				cacheMappingFilesLowercasePath.add(files[i].getPath().toLowerCase());
			}
			else if(files[i].isDirectory())
			{
				countDirectories++;
				scanRecursive(files[i]);
			}
			else countUnknown++;
		}
	}

	public static void trashCacheFile() {
		try {
		new File(System.getProperty("user.home")+File.separatorChar+"BSP2XSI.cache").delete();
		} catch (Exception e) {}
	}

	public static boolean isCacheFile() {
		try {
			return new File(System.getProperty("user.home")+File.separatorChar+"BSP2XSI.cache").isFile();
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * File layout: two longs (directory count, file count), then one UTF path per file. The inner
	 * loop reads until readUTF throws at end of stream and stops silently, so countFiles comes
	 * from the header, not from the entries read. A missing or unreadable file prints a stack
	 * trace and returns false.
	 */
	public boolean loadFromFile() {
		try (FileInputStream cacheFile = new FileInputStream(System.getProperty("user.home")+File.separatorChar+"BSP2XSI.cache")) {
			ObjectInputStream loadCache = new ObjectInputStream(cacheFile);
			this.countDirectories = loadCache.readLong();
			this.countFiles = loadCache.readLong();
			Console.print(" reading "+this.countFiles+" entries from cache file ");
			try {
				while(true) {
					File f = new File(loadCache.readUTF()); 
					this.cacheMappingFiles.add(f);
					this.cacheMappingFilesLowercaseName.add(f.getName().toLowerCase());
					this.cacheMappingFilesLowercasePath.add(f.getPath().toLowerCase());
				}
			} catch (Exception ee) {}
			loadCache.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Counts and lists accumulate across calls, and each call overwrites the cache file with
	 * everything gathered so far: scanning A then B leaves a file holding both trees with summed
	 * counts.
	 */
	public void scan(String pathname) throws Exception {
		scanRecursive(new File(pathname));
		ObjectOutputStream saveCache = new ObjectOutputStream(new FileOutputStream(System.getProperty("user.home")+File.separatorChar+"BSP2XSI.cache"));
		saveCache.writeLong(countDirectories);
		saveCache.writeLong(countFiles);
		for(File f : cacheMappingFiles) {
			saveCache.writeUTF(f.getAbsolutePath());
		}
		saveCache.close();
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
	
	/**
	 * Linear scan where the first match in scan order wins; only the last name component is
	 * compared, lowercased, so "materials/Brick.TGA" looks for "brick.tga". Returns null if no
	 * index was built or nothing matches.
	 */
	public static String getFullNameByFileName(String filename) {
		if(cacheMappingFiles!=null) {
		String searchfor = new File(filename).getName().toLowerCase();
		for(int i=0; i<cacheMappingFiles.size(); i++) {
			String name = cacheMappingFilesLowercaseName.get(i);
			if(name.equals(searchfor)) {
				return cacheMappingFiles.get(i).getAbsolutePath();
			}
		}
		}
		return null;
	}

	/**
	 * Suffix match on the whole lowercased path string; File normalises separators, so on Windows
	 * "textures/wall.tga" becomes "textures\wall.tga" and matches "c:\game\textures\wall.tga".
	 * First hit wins; returns null otherwise.
	 */
	public static String getFullNameByEndingFullFileName(String filename) {
		if(cacheMappingFiles!=null) {
		String searchfor = new File(filename).getPath().toLowerCase();
		for(int i=0; i<cacheMappingFiles.size(); i++) {
			String path = cacheMappingFilesLowercasePath.get(i);
			if(path.endsWith(searchfor)) {
				return cacheMappingFiles.get(i).getAbsolutePath();
			}
		}
		}
		return null;
	}

}
