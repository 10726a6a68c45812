package com.evtevia.lib.sourceengine.structBSP;

/**
 * Describes one lump by version, offset, length, fourcc and its lump number, read and written
 * through plain accessors. Every field starts at -1, meaning not yet set.
 */
public class LumpEntry {
	private long version	=	-1;
	private long offset		=	-1;
	private long length		=	-1;
	private long fourcc		=	-1;
	
	private int lumpnum		=	-1;
	
	/**
	 * Like the other setters, this stores the value as given, without checks.
	 */
	public void setLumpnum(int x) {
		this.lumpnum	=	x;
	}
	
	public int getLumpnum() {
		return this.lumpnum;
	}
	
	public long getVersion() {
		return version;
	}
	public void setVersion(long version) {
		this.version = version;
	}
	public long getOffset() {
		return offset;
	}
	public void setOffset(long offset) {
		this.offset = offset;
	}
	public long getLength() {
		return length;
	}
	public void setLength(long length) {
		this.length = length;
	}
	public long getFourcc() {
		return fourcc;
	}
	public void setFourcc(long fourcc) {
		this.fourcc = fourcc;
	}
	
}
