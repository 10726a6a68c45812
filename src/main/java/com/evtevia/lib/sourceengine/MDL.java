/*
 * Loads a model file fully into memory and reads its header with little-endian byte helpers. Call
 * setFilename, then importAll. importAll returns false when no name is set, the length does not
 * fit an int, the file is 24 bytes or less, a single read falls short, or the first four bytes are
 * not "IDST". On success it keeps the value at offset 4 as the version. getVersion returns -1
 * until then.
 */
package com.evtevia.lib.sourceengine;

import java.io.File;
import java.io.FileInputStream;

public class MDL {
	
	// member
	private String fileName				=	null;
	private long fileSize				=	-1;
	private File fileHandle				=	null;
	private byte[] fileBytes			=	null;
	private long mdlVersion				=	-1;

	
	public void setFilename(String filename) {
		fileName	=	filename;
	}
	
	public boolean importAll() {
		if (!readFile()) {
			return false;
		}
		return true;
	}
	
	private boolean readFile() {

		if (fileName == null) {
			return false;
		}
		
		try {
			
			fileHandle		=	new File(fileName);
			// The cast truncates lengths beyond the int range, and the check below compares
			// against the true length.
			int size		=	(int)fileHandle.length();
			
			if ( size != fileHandle.length()) {
				throw new Exception("Filesize greater than 2 GB ... sorry ...");
			}
			
			if (size <= 24) {
				throw new Exception("Filesize less than 24 byte ... means i fail now ...");
			} else {
				fileSize	=	size;
			}
			fileBytes		=	new byte[size];
			
			FileInputStream is	=	new FileInputStream(fileHandle);
			// Uses one read call, and any short read is treated as a failure.
			int readed		=	is.read(fileBytes, 0, size);
			
			is.close();
			is	=	null;
			
			if (readed != size) {
				throw new Exception("Could not read entire file ... sorry ...");
			}
						
			if (!getCharSequence(0, 4).equals("IDST")) {
				throw new Exception("This file is not a MDL file");
			}

			mdlVersion	=	getUnsignedInt32(4);
			
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public long getVersion() {
		return mdlVersion;
	}
	
	/**
	 * Reads four bytes little-endian, so bytes 01 00 00 00 give 1. b3 is widened to long before
	 * the shift, so a top byte of 0xFF gives 4278190080 rather than a negative value. Returns -1
	 * when fewer than four bytes remain.
	 */
	private long getUnsignedInt32(int offset) {
		if (offset > fileSize - 4) {
			return -1;
		}
		long result	=	0;
		int b0,b1,b2,b3;
		b0	=	0xFF & fileBytes[offset+0];
		b1	=	0xFF & fileBytes[offset+1];
		b2	=	0xFF & fileBytes[offset+2];
		b3	=	0xFF & fileBytes[offset+3];
		result		=	((long)b3<<24) | (b2<<16) | (b1<<8) | b0;
		return result;		
	}	

	private long getUnsignedInt16(int offset) {
		if (offset >= fileSize - 2) {
			return -1;
		}
		long result	=	0;
		int b0,b1;
		b0	=	0xFF & fileBytes[offset+0];
		b1	=	0xFF & fileBytes[offset+1];
		// Little-endian: bytes 34 12 give 0x1234, which is 4660.
		result		=	(b1<<8) | b0;
		return result;		
	}	

	private int getSignedInt16(int offset) {
		if (offset >= fileSize - 2) {
			return -1;
		}
		int result	=	0;
		int b0,b1,b2,b3;
		b0	=	0xFF & fileBytes[offset+0];
		b1	=	0xFF & fileBytes[offset+1];
		b2	=	0xFF & fileBytes[offset+2];
		b3	=	0xFF & fileBytes[offset+3];
		result		=	(b3<<24) | (b2<<16) | (b1<<8) | b0;
		return result;
	}
	
	/**
	 * Maps each byte 0 to 255 to the char with that code. Returns null when offset plus length
	 * reaches the file size.
	 */
	private String getCharSequence(int offset, int length) {
		if ((offset + length) >= fileSize) {
			return null;
		}
		String result	=	"";
		int c;
		for (int i=0; i < length; i++) {
			c		=	0xFF & fileBytes[offset+i];
			result	+=	Character.toString((char)c);
		}
		return result;
	}
	
	private char getByteChar(int offset) {
		if (offset > fileSize) {
			return 0;
		}
		int c	=	0xFF & fileBytes[offset];
		return (char)c;
	}
}
